/*
 * Holds the referral set read from one element of a referral file's top-level array;
 * CCRAJSonTypeAdapter builds each instance.
 */
package gov.va.ccrs.entities.custom;

import gov.va.ccrs.entities.ccra.Referral;

import java.util.Set;

/** One element of a referral file's top-level array. */
public class CCRAJSon {
private final Set<Referral> _referrals;

public CCRAJSon(final Set<Referral> referrals) {
    this._referrals = referrals;
}

/** Null when the element has no "Referrals". */
public Set<Referral> getReferrals() {
    return this._referrals;
}
}
