/*
 * Keeps resource balances in one nested JSON object: an outer key per ResType, each holding an
 * inner object of integer counts keyed by CurrencyType. Instance methods pass m_resObj to
 * companion functions that take the object as a parameter, so the same reads and writes work on
 * any JSON object of this shape. Reads treat a missing type or currency as an empty object or 0.
 * Writes fetch the stored inner object through getResByType and put into it, which changes the
 * outer object in place.
 */
package com.quanevo.dominiclub

import org.json.JSONObject
import kotlin.math.abs

class GameRes {

    enum class ResType(val _field : String) {
        COINS("COINS"),
        CRYSTALS("CRYSTALS");
    }

    enum class CurrencyType(val _field : String) {
        ADS("ADS"),
        FREE("FREE"),
        PAID("PAID");
    }

    enum class TypeBonusServer(val _field: String) {
        registrationBonus("registrationBonus"),
        inviteBonus("inviteBonus");
    }

    var m_resObj = JSONObject()

    /**
     * Seeds every type with every currency at 0, giving
     * {"COINS":{"ADS":0,"FREE":0,"PAID":0},"CRYSTALS":{...same...}}, so later reads and in-place
     * writes find each key.
     */
    init {

        for (resValue in ResType.values()) {
            val obj = JSONObject()
            for (curValue in CurrencyType.values()) {
                obj.put(curValue._field, 0)
            }
            m_resObj.put(resValue._field, obj)
        }
    }

    fun getResByType(resType: ResType) : JSONObject {
        return staticFields.getResByType(m_resObj, resType)
    }

    fun getResByTypeAndCurrency(resType: ResType, resCurrency: CurrencyType): Int {
        return staticFields.getResByTypeAndCurrency(m_resObj, resType, resCurrency)
    }

    fun getResTotalByType(resType: ResType) : Int {
        return staticFields.getResTotalByType(m_resObj, resType)
    }

    fun addResByTypeAndCurrency(
            resType: ResType,
            resCurrency: CurrencyType,
            resValue: Int
            )
    {
        staticFields.addResByTypeAndCurrency(m_resObj, resType, resCurrency, resValue)
    }

    fun toJSON(): String {
        return m_resObj.toString()
    }

    companion object staticFields {
        fun getResByType(resObj: JSONObject, resType: ResType) : JSONObject {
            if (resObj.has(resType._field)) {
                // Returns the stored inner object itself, which is what lets
                // setResByTypeAndCurrency write through to resObj; getJSONObject throws
                // JSONException if the value is not an object.
                return resObj.getJSONObject(resType._field)
            }
            return JSONObject()
        }

        fun setResByType(resObj: JSONObject, resType: ResType, resValue: JSONObject) {
            resObj.put(resType._field, resValue)
        }

        fun getResByTypeAndCurrency(resObj: JSONObject, resType: ResType, resCurrency: CurrencyType): Int {
            val resByType = getResByType(resObj, resType)
            if (resByType.has(resCurrency._field)) {
                // getInt throws JSONException if the stored value cannot be read as a number.
                return resByType.getInt(resCurrency._field)
            }
            return 0
        }

        fun setResByTypeAndCurrency(resObj: JSONObject, resType: ResType, resCurrency: CurrencyType, resValue: Int) {
            val resByType = getResByType(resObj, resType)
            resByType.put(resCurrency._field, resValue)
        }

        @JvmStatic
        fun getResTotalByTypeCPP(resObj: JSONObject, resType: String) : Int {
            return getResTotalByType(resObj, ResType.valueOf(resType))
        }

        /**
         * Sums all three currencies, so ADS 5, FREE 10 and PAID 0 give 15; missing entries count
         * as 0.
         */
        fun getResTotalByType(resObj: JSONObject, resType: ResType) : Int {
            var result: Int = 0
            for (curValue in CurrencyType.values()) {
                result += getResByTypeAndCurrency(resObj, resType, curValue)
            }
            return result
        }

        fun addResByTypeAndCurrency(
            resObj: JSONObject,
            resType: ResType,
            resCurrency: CurrencyType,
            resValue: Int)
        {
            val oldResValue = getResByTypeAndCurrency(resObj, resType, resCurrency)
            // abs ignores the sign of the argument, so adding -5 still adds 5; lowering a balance
            // goes through subResByTypeAndCurrency instead.
            val resValueToAdd : Int = abs(resValue)

            var newResValue = oldResValue + resValueToAdd

            setResByTypeAndCurrency(resObj, resType, resCurrency, newResValue)
        }

        fun subResByTypeAndCurrency(resObj: JSONObject, resType: ResType, resCurrency: CurrencyType, resValue: Int) {
            val oldResValue = getResByTypeAndCurrency(resObj, resType, resCurrency)
            val resValueToSub: Int = abs(resValue)

            // Balances have no floor at zero: 3 minus 5 stores -2.
            var newResValue = oldResValue - resValueToSub

            setResByTypeAndCurrency(resObj, resType, resCurrency, newResValue)
        }
    }

}
