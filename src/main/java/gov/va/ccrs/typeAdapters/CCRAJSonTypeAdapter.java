/*
 * Gson deserializer that turns one top-level array element into a CCRAJSon by passing its
 * "Referrals" member back to the context as a Set<Referral>.
 */
package gov.va.ccrs.typeAdapters;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import gov.va.ccrs.entities.ccra.Referral;
import gov.va.ccrs.entities.custom.CCRAJSon;

import java.lang.reflect.Type;
import java.util.Set;

/**
 * Reads the element's "Referrals" array through the context, so each Referral is read with the
 * builder's field naming policy.
 */
public class CCRAJSonTypeAdapter implements JsonDeserializer<CCRAJSon> {
/**
 * Built once. The anonymous TypeToken subclass keeps the generic Set<Referral> type, which a plain
 * class literal would lose.
 */
private static final Type REFERRALS = new TypeToken<Set<Referral>>() {}.getType();

@Override
public CCRAJSon deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) {
    // A missing "Referrals" member reaches the context as null and comes back as null. An element
    // that is not an object makes getAsJsonObject throw.
    return new CCRAJSon(context.deserialize(json.getAsJsonObject().get("Referrals"), REFERRALS));
}
}
