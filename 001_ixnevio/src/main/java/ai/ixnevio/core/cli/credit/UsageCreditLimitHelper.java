/*
 * Turns a credit JSON object into a UsageCreditLimit, reading each field as a long and using 0 for
 * missing or null keys. Start and expiry keep any sign. Credits, maximum and last-updated time are
 * clamped so that non-positive values become 0.
 */
package ai.ixnevio.core.cli.credit;

import com.google.gson.JsonObject;

import lombok.experimental.UtilityClass;

@UtilityClass
public class UsageCreditLimitHelper {

    public static UsageCreditLimit buildUsageCreditLimitResponseFromJSON(JsonObject responseJsonObj) {
        long startTime = getValueFromJson(responseJsonObj, "startTime");
        long expiryTime = getValueFromJson(responseJsonObj, "expiryTime");
        long credits = getPositiveValueFromJson(responseJsonObj, "credits");
        long maxCredits = getPositiveValueFromJson(responseJsonObj, "maxCredits");
        long updatedTime = getPositiveValueFromJson(responseJsonObj, "lastUpdatedTime");
        // Credits decide whether an object exists. For example, {"credits": 0, "maxCredits": 100}
        // gives credits 0, so null is returned and callers must handle that.
        return credits > 0 ? new UsageCreditLimit(credits, maxCredits, startTime, expiryTime, updatedTime) : null;
    }

    private static long getValueFromJson(JsonObject jsonObject, String key) {
        // A value that is present but not numeric makes getAsLong throw; only absence and JSON
        // null fall back to 0.
        return jsonObject.has(key) && !jsonObject.get(key).isJsonNull() ? jsonObject.get(key).getAsLong() : 0;
    }

    private static long getPositiveValueFromJson(JsonObject jsonObject, String key) {
        return jsonObject.has(key) && !jsonObject.get(key).isJsonNull() && jsonObject.get(key).getAsLong() > 0
                ? jsonObject.get(key).getAsLong()
                : 0;
    }
}
