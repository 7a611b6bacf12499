/*
 * Keeps an in-memory copy of key/value rows from a content provider and writes changes back
 * through the ContentResolver. Construction starts loader 0. When its cursor arrives, the rows
 * fill m_dbContent, the loader is destroyed and the completion callback runs once. getValue reads
 * only the map, so it returns null until loading ends. setValue and removeValue change the map
 * first and the provider second.
 */
package com.quanevo.dominiclub

import android.content.ContentValues
import android.database.Cursor
import android.database.DatabaseUtils
import android.net.Uri
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader

class DBHelper(
    val m_fragmentActivity : FragmentActivity,
    val m_contentURI : Uri,
    onComplete: () -> Unit
) : LoaderManager.LoaderCallbacks<Cursor>
{
    companion object
    {
        enum class dbKeys (val _key : String)
        {
            LOGGED_OUT("LOGGED_OUT"),
            USER_ID("USER_ID")
        }
    }

    /**
     * Nullable so onCompleteFun can drop it after its first run; any later load result then
     * invokes nothing.
     */
    var m_onComplete: (() -> Unit)? = onComplete

    var m_dbContent = HashMap<String, String>()

    init
    {
        LoaderManager.getInstance(m_fragmentActivity).initLoader(0, null, this)
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor>
    {
        return CursorLoader(
            m_fragmentActivity,
            m_contentURI,
            null,
            null,
            null,
            DCContentProvider.Companion.dbFields._key)
    }

    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor?)
    {
        // A null cursor still runs the callback and leaves the map untouched, so a waiting caller
        // goes on with whatever the map held.
        data ?: run {
            onCompleteFun()
            return
        }


        m_dbContent.clear()

        // On an empty cursor isAfterLast is already true after this call, so the loop adds
        // nothing.
        data.moveToFirst()

        while(!data.isAfterLast)
        {
            // Column 0 becomes the key and column 1 the value; when a key repeats, the later row
            // wins.
            m_dbContent.put(data.getString(0), data.getString(1))
            data.moveToNext()
        }

        // The content is cached in m_dbContent, so the loader is no longer needed
        LoaderManager.getInstance(m_fragmentActivity).destroyLoader(0)

        onCompleteFun()
    }

    // Invokes the completion callback once and then drops it
    private fun onCompleteFun() {
        m_onComplete?.let {
            it.invoke()
        }
        m_onComplete = null
    }

    override fun onLoaderReset(loader: Loader<Cursor>)
    {

    }

    //Methods accesing db should not know about db , i think its good to directly work on m_dbContent
    fun getValue(_key: String): String?
    {
        return m_dbContent[_key]
    }

    fun setValue(_key: String, _value: String)
    {
        var cv = ContentValues()
        cv.put(DCContentProvider.Companion.dbFields._key, _key)
        cv.put(DCContentProvider.Companion.dbFields._value, _value)
        m_dbContent.put(_key, _value)

        m_fragmentActivity.contentResolver.insert(
            DCContentProvider.Companion.contentProviderStuff.contentUri,
            cv)
    }

    fun removeValue(_key: String)
    {
        m_dbContent.remove(_key)

        m_fragmentActivity.contentResolver.delete(
            m_contentURI,
            DCContentProvider.Companion.dbFields._key + " = " + DatabaseUtils.sqlEscapeString(_key),
            null)
    }
}
