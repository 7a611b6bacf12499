/*
 * Exposes one SQLite key/value table ("config" in the database "DClub") through a content provider
 * whose authority is a game id followed by ".DCContentProvider". The companion builds authorities
 * and content URIs from Helper.m_gameInfo.m_gameId. getDCContentProviders also scans installed
 * packages for other providers with the same naming pattern. Each CRUD method builds a fresh
 * UriMatcher from the incoming URI's own authority, so a request is sorted into whole-table or
 * single-row by its path alone. onCreate must open the database first; while db is null, insert
 * returns null and update and delete return 0.
 */
package com.quanevo.dominiclub

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.UriMatcher
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.database.sqlite.SQLiteQueryBuilder
import android.net.Uri

class DCContentProvider : ContentProvider() {

    companion object{
        fun isOurProvider(inProvider : String):Boolean{
            val ourProvider = getFullProviderPath(contentProviderStuff.getProviderNameByGameInfo())
            return ourProvider == inProvider
        }

        private fun getFullProviderPath (authority : String) : String{
            return "content://" + authority + "/" + dbStuff.m_tableName
        }

        fun getDCContentProviders (context : Context ) : ArrayList<String >{
            val retVal :ArrayList<String> = arrayListOf()
            val ourProvider = contentProviderStuff.getProviderNameByGameInfo()

            for (pack in context.getPackageManager().getInstalledPackages(PackageManager.GET_PROVIDERS)) {
                if (pack.providers != null) {
                    for (i in pack.providers.indices) {
                        val info = pack.providers[i] ?: continue
                        if (info.authority == null){
                            continue
                        }
                        // contains() finds the pattern anywhere in the authority, so text before
                        // or after it still counts as a match.
                        val regex = Regex("com\\.quanevo\\..*DCContentProvider")
                        val authority: String? = info.authority
                        if (authority != null && authority != ourProvider &&  authority.contains(regex) ){
                            val fullProvider = getFullProviderPath(authority)
                            retVal.add(fullProvider)
                        }
                    }
                }
            }

            // Added after the scan at index 0, so our own provider is always first, even when no
            // other provider is found.
            retVal.add(0, getFullProviderPath(ourProvider))
            return retVal
        }

        object dbStuff{
            val m_dbName = "DClub"
            val m_tableName = "config"
            val m_dbVersion = 1

            /**
             * _key is the primary key, so a second plain insert with the same key fails; insert
             * uses replace to overwrite the existing row instead.
             */
            val m_createDbTable : String =
                "CREATE TABLE " + m_tableName +
                        " ("+dbFields._key+" CHAR(64) PRIMARY KEY NOT NULL, "+dbFields._value+" CHAR(128) NOT NULL);"

            val m_dropDbTable : String =
                "DROP TABLE IF EXISTS " + m_tableName

            /**
             * Projection map used to select columns from the database
             */
            var m_keysProjectionMap : HashMap <String, String> = HashMap <String, String> ()
        }

        object dbFields{
            val _key: String = "_key"
            val _value: String = "_value"
        }


        object contentProviderStuff{
            val CURSOR_DIR : String = "vnd.android.cursor.dir"
            val CURSOR_ITEM :String = "vnd.android.cursor.item"

            /**
             * returns the provider authority derived from the given uri
             * @return String authority
             */
            fun getProviderNameByUri(uri : Uri) : String{
                // Removes every ".DCContentProvider" from the authority and appends one back, so
                // an authority ending once in that suffix comes back unchanged; a null authority
                // makes !! throw.
                val ourContentProvider = "." + DCContentProvider::class.simpleName
                val gameId = uri.authority!!.replace(ourContentProvider,"")
                return gameId  + ourContentProvider
            }

            fun getProviderNameByGameInfo() : String{
                val ourContentProvider = "." + DCContentProvider::class.simpleName
                // Helper.m_gameInfo must already hold the game id before any authority or URI is
                // built from it.
                return Helper.m_gameInfo.m_gameId + ourContentProvider
            }


            /**
             * return the content url of our provider
             * @return String URL
             */
            fun getURL(): String {
                return "content://" + getProviderNameByGameInfo() + "/" + dbStuff.m_tableName
            }

            /**
             * return uri of our content provider
             * @return Uri
             */
            val contentUri: Uri
                get() {
                    return Uri.parse(getURL())
                }
        }

        object possibleRequests
        {
            const val CONFIG = 1
            const val CONFIG_BY_KEY = 2
        }

        object Matcher{
            /**
             * Registers "config" as CONFIG and "config/#" as CONFIG_BY_KEY under the URI's own
             * authority, so other games' providers match too. Because "#" matches only digits, a
             * non-numeric key segment gives NO_MATCH.
             */
            fun get(uri : Uri) : UriMatcher 	{
                val uriMatcher = UriMatcher(UriMatcher.NO_MATCH)
                uriMatcher.addURI(contentProviderStuff.getProviderNameByUri(uri), dbStuff.m_tableName, possibleRequests.CONFIG)
                uriMatcher.addURI(contentProviderStuff.getProviderNameByUri(uri), dbStuff.m_tableName + "/#", possibleRequests.CONFIG_BY_KEY)
                return uriMatcher
            }
        }

        /**
         * Database helper class
         *
         */
        class DatabaseHelper(context: Context?, name: String?, factory: SQLiteDatabase.CursorFactory?, version: Int):
            SQLiteOpenHelper(context,name,factory,version) {
            override fun onCreate(db: SQLiteDatabase?) {
                if (db == null) {
                    return
                }

                db.execSQL(dbStuff.m_createDbTable)
            }

            override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
                if (db == null) {
                    return
                }

                // Dropping and recreating the table discards every stored pair whenever
                // m_dbVersion rises.
                db.execSQL(dbStuff.m_dropDbTable)
                onCreate(db)
            }

        }

    }

    private var db: SQLiteDatabase? = null



    //
    // data base part
    //

    // called when content provider class has been created
    override
    /**
     * Opens a writable database at once, so the schema is created before the first request;
     * returns false only if no database object is returned.
     */
    fun onCreate(): Boolean {

        // open the database
        db = DatabaseHelper(context, dbStuff.m_dbName, null,
            dbStuff.m_dbVersion).writableDatabase
        if (db != null) {
            return true
        }
        return false
    }

    override
    /**
     * replace deletes any row with the same _key and inserts a new one, returning its row id. A
     * positive id gives a URI built from our own contentUri, not the incoming uri, plus a change
     * notification. If replace throws, id stays -1, and the row is updated by its _key value
     * before the incoming uri is returned.
     */
    fun insert(uri: Uri, values: ContentValues?): Uri? {
        var id : Long? = -1

        try {
            id = db?.replace(dbStuff.m_tableName, "", values)
        }catch (e : Exception){

            System.out.print(e.localizedMessage)

        }

        if (id == null){
            return null
        }

        if (id  > 0) {
            val _uri = ContentUris.withAppendedId(contentProviderStuff.contentUri, id)

            context?.contentResolver?.notifyChange(_uri, null)
            return _uri
        }
        // otherwise update the existing row

        update(uri,values,dbFields._key + " = ?",arrayOf(values?.getAsString(dbFields._key) ?: ""))

        return uri
    }


    override
    fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? {
        val sqlBuilder = SQLiteQueryBuilder()
        sqlBuilder.tables = dbStuff.m_tableName
        // The map is rebuilt on every query and kept in the shared companion field.
        dbStuff.m_keysProjectionMap = hashMapOf()
        dbStuff.m_keysProjectionMap.put(dbFields._key, dbFields._key)
        dbStuff.m_keysProjectionMap.put(dbFields._value, dbFields._value)
        sqlBuilder.projectionMap = dbStuff.m_keysProjectionMap

        var querySelection: String? = selection
        var querySelectionArgs: Array<String?>? = selectionArgs?.let { arrayOf(*it) }

        // If this a row query, limit the result set to the passed in row. For example: "images/4" should only return
        // row 4.

        when (Matcher.get(uri).match(uri)) {
            // A null projection map lets projection column names pass through unmapped for both
            // matched shapes. Unmatched URIs keep the map and still query the table with the
            // caller's selection.
            possibleRequests.CONFIG -> sqlBuilder.projectionMap = null
            possibleRequests.CONFIG_BY_KEY -> {
                // For "config/5", pathSegments is ["config", "5"], so "5" is bound as the key;
                // this replaces any caller selection and arguments.
                querySelection = dbFields._key + " = ?"
                querySelectionArgs = arrayOfNulls(1)
                querySelectionArgs[0] = uri.pathSegments[1]
                sqlBuilder.projectionMap = null
            }
            else -> {
            }
        }

        // Get a cursor
        val queryCursor = sqlBuilder.query(db, projection, querySelection,
            querySelectionArgs,  null, null, sortOrder)

        // Let the cursor know on which URI it was created.
        queryCursor.setNotificationUri(context?.contentResolver, uri)

        return queryCursor
    }

    override
    fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        // The row case writes the numeric segment into the where clause and passes the caller's
        // selectionArgs through. Unmatched URIs change nothing but still notify.
        var count: Int? = 0

        when (Matcher.get(uri).match(uri)) {
            possibleRequests.CONFIG -> count = db?.update(dbStuff.m_tableName, values, selection,
                selectionArgs)
            possibleRequests.CONFIG_BY_KEY -> count = db?.update(dbStuff.m_tableName, values,
                dbFields._key + " = " + uri.pathSegments[1], selectionArgs)
            else -> {
            }
        }

        if (count == null){
            count  = 0
        }

        // Notifies observers even when no row changed.
        context?.contentResolver?.notifyChange(uri, null)

        return count
    }

    override
    /**
     * Follows the same URI rules as update: the row case filters on _key equal to the path
     * segment, and an unmatched URI deletes nothing and returns 0.
     */
    fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        var count : Int? = 0

        when (Matcher.get(uri).match(uri)) {
            possibleRequests.CONFIG -> count = db?.delete(dbStuff.m_tableName, selection,
                selectionArgs)
            possibleRequests.CONFIG_BY_KEY -> {
                count = db?.delete(dbStuff.m_tableName,
                    dbFields._key + " = " + uri.pathSegments[1], selectionArgs)
            }
            else -> {
            }
        }

        if (count == null){
            count = 0
        }

        context?.contentResolver?.notifyChange(uri, null)

        return count
    }

    override
    /**
     * Whole-table and single-row URIs get distinct dir and item MIME types; any other URI throws.
     */
    fun getType(uri: Uri): String? {

        return when (Matcher.get(uri).match(uri)) {
            possibleRequests.CONFIG -> contentProviderStuff.CURSOR_DIR + "/vnd.quanevo." + dbStuff.m_dbName
            possibleRequests.CONFIG_BY_KEY -> {
                contentProviderStuff.CURSOR_ITEM + "/vnd.quanevo." + dbStuff.m_dbName
            }
            else -> throw IllegalArgumentException("Unsupported URI: $uri")
        }
    }
}
