/*
 * Abstract content provider base that keeps a private Boolean value per thread.
 */
package com.ixlevan.usaiowa;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<Boolean>();
}
