[playlist]
File1=http://127.0.0.1:8765/stream/station-a
Title1=Stand-in Station A
Length1=-1
NumberOfEntries=1
Version=2
