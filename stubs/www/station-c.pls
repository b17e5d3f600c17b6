[playlist]
NumberOfEntries=2
File1=http://127.0.0.1:8765/stream/station-c
Title1=Stand-in Station C (main)
Length1=-1
File2=http://127.0.0.1:8765/stream/tone-b
Title2=Stand-in Station C (backup)
Length2=-1
Version=2
