/*
 * Tests the storage layer directly. It covers the DCContentProvider's insert, query, update,
 * delete and MIME types on the config URI and on single-row URIs, and the list of providers found
 * on the device. It also covers DBHelper's single load and its write and remove paths, and GameRes
 * arithmetic on resource JSON. Provider calls go through the content resolver, as the library's
 * own calls do.
 */
package com.quanevo.tests

import android.content.ContentValues
import android.content.pm.PackageInfo
import android.content.pm.ProviderInfo
import android.net.Uri
import com.quanevo.dominiclub.DBHelper
import com.quanevo.dominiclub.DCContentProvider
import com.quanevo.dominiclub.GameRes
import com.quanevo.gamehost.HostActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** GameRes, DCContentProvider and DBHelper. */
@RunWith(RobolectricTestRunner::class)
class StoreTest : ClubTest()
{
    /**
     * Carries only a value, as update needs; the key comes from the selection or from the row URI.
     */
    private fun value(v: String) = ContentValues().apply { put(DCContentProvider.Companion.dbFields._value, v) }

    @Test
    fun providerStoresReplacesUpdatesAndDeletesKeys()
    {
        HostActivity.start()
        val config = providerUri()
        // A row URI ends with the key itself, here 7, not a numeric row id; read(row) returns only
        // that key's row.
        val row = Uri.withAppendedPath(config, "7")
        val resolver = context.contentResolver
        store(config, "USER_ID", "player-1")
        // A second insert under the same key replaces the value rather than adding a row.
        store(config, "USER_ID", "player-2")
        store(config, "7", "seven")
        assertEquals(mapOf("USER_ID" to "player-2", "7" to "seven"), read(config))
        assertEquals(mapOf("7" to "seven"), read(row))
        // A selection on _key works against the config URI, and exactly one row matches.
        resolver.query(config, null, "_key = ?", arrayOf("7"), null)!!.use { assertEquals(1, it.count) }
        // A row without a value is refused and leaves the other rows as they are.
        resolver.insert(config, ContentValues().apply { put(DCContentProvider.Companion.dbFields._key, "LOGGED_OUT") })
        assertEquals(mapOf("USER_ID" to "player-2", "7" to "seven"), read(config))

        assertEquals(1, resolver.update(config, value("player-3"), "_key = ?", arrayOf("USER_ID")))
        // On a row URI, update and delete need no selection, because the path picks the row.
        assertEquals(1, resolver.update(row, value("eight"), null, null))
        assertEquals(mapOf("USER_ID" to "player-3", "7" to "eight"), read(config))

        assertEquals(1, resolver.delete(row, null, null))
        assertEquals(1, resolver.delete(config, "_key = ?", arrayOf("USER_ID")))
        assertEquals(mapOf<String, String>(), read(config))

        assertEquals("vnd.android.cursor.dir/vnd.quanevo.DClub", resolver.getType(config))
        assertEquals("vnd.android.cursor.item/vnd.quanevo.DClub", resolver.getType(row))
        val other = Uri.parse("content://${config.authority}/other")
        // A path other than config or a row makes getType throw IllegalArgumentException, even on
        // an instance with no context attached.
        assertEquals(IllegalArgumentException::class.java,
            runCatching { DCContentProvider().getType(other) }.exceptionOrNull()?.javaClass)
    }

    @Test
    fun providerListHasOursFirstThenOtherQuanevoGames()
    {
        val otherGame = installOtherGame("com.quanevo.othergame")
        // Neither is listed: one has the provider's authority but another package prefix, the
        // other has the maker's prefix but a different authority.
        for ((pkg, authority) in listOf("com.example.app" to "com.example.app.DCContentProvider",
                                        "com.quanevo.tool" to "com.quanevo.tool.Files"))
        {
            shadowOf(context.packageManager).installPackage(PackageInfo().apply {
                packageName = pkg
                providers = arrayOf(ProviderInfo().apply { this.authority = authority; packageName = pkg })
            })
        }
        HostActivity.start()
        // This app's provider comes first, then the other game's.
        assertEquals(listOf(providerUri().toString(), otherGame.toString()),
            DCContentProvider.getDCContentProviders(context))
    }

    @Test
    fun dbHelperLoadsOnceWritesOursAndRemovesFromItsProvider()
    {
        val otherGame = installOtherGame("com.quanevo.othergame")
        store(otherGame, "USER_ID", "player-1")
        val host = HostActivity.start()
        var loads = 0
        // The lambda counts loads; it must run once when the data is ready and never again after
        // writes.
        val dbHelper = DBHelper(host, otherGame) { loads++ }
        assertTrue(HostActivity.runUntil { loads == 1 })
        assertEquals("player-1", dbHelper.getValue("USER_ID"))

        // setValue writes to this app's provider, not to the one the helper was built with.
        dbHelper.setValue("LOGGED_OUT", "1")
        assertEquals("1", dbHelper.getValue("LOGGED_OUT"))
        assertEquals("1", read(providerUri())["LOGGED_OUT"])
        assertNull(read(otherGame)["LOGGED_OUT"])

        // removeValue deletes from the helper's own provider, here the other game's.
        dbHelper.removeValue("USER_ID")
        assertNull(dbHelper.getValue("USER_ID"))
        assertEquals(mapOf<String, String>(), read(otherGame))
        // Gives any late reload time to happen before checking that loads is still 1.
        settle()
        assertEquals(1, loads)
    }

    @Test
    fun gameResCountsWithAbsoluteValuesAndSumsServerJson()
    {
        val res = GameRes()
        assertEquals(0, res.getResTotalByType(GameRes.ResType.CRYSTALS))
        // Adds take the absolute value: -3 adds 3 free coins, then 2 ads coins are added.
        res.addResByTypeAndCurrency(GameRes.ResType.COINS, GameRes.CurrencyType.FREE, -3)
        res.addResByTypeAndCurrency(GameRes.ResType.COINS, GameRes.CurrencyType.ADS, 2)
        // Sub also uses the absolute value: 3 - 1 leaves 2 free coins, and the total is 2 + 2 = 4.
        GameRes.subResByTypeAndCurrency(res.m_resObj, GameRes.ResType.COINS, GameRes.CurrencyType.FREE, -1)
        assertEquals(2, res.getResByTypeAndCurrency(GameRes.ResType.COINS, GameRes.CurrencyType.FREE))
        assertEquals(4, res.getResTotalByType(GameRes.ResType.COINS))

        val fromServer = JSONObject(res.toJSON()).apply { remove("CRYSTALS") }
        GameRes.setResByTypeAndCurrency(fromServer, GameRes.ResType.CRYSTALS, GameRes.CurrencyType.PAID, 9)
        // Parsing the JSON back from its string gives the same COINS total of 4.
        assertEquals(4, GameRes.getResTotalByTypeCPP(JSONObject(fromServer.toString()), "COINS"))
        assertEquals(0, GameRes.getResTotalByTypeCPP(fromServer, "CRYSTALS"))
    }
}
