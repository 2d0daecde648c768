/*
 * JPA entity for one imported referral, exposed only through getters. Its fields are filled when
 * CCRAJSonTypeAdapter deserializes a Set<Referral>, and it refers to its Patient through a
 * many-to-one link.
 */
package gov.va.ccrs.entities.ccra;

import java.util.Date;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
public class Referral {
private @Id @GeneratedValue(strategy = GenerationType.IDENTITY) Long id;
private String referralNumber;
private String paymentAuthorityCode;
private String referralStatus;
private Date referralDate;
private Date referralExpirationDate;
/**
 * CascadeType.ALL makes persisting or removing a Referral do the same to its Patient, so a new
 * Patient needs no separate save.
 */
@ManyToOne(cascade = CascadeType.ALL)
private Patient patient;

public String getReferralNumber() {
    return this.referralNumber;
}

public String getPaymentAuthorityCode() {
    return this.paymentAuthorityCode;
}

public String getReferralStatus() {
    return this.referralStatus;
}

public Date getReferralDate() {
    return this.referralDate;
}

public Date getReferralExpirationDate() {
    return this.referralExpirationDate;
}

public Patient getPatient() {
    return this.patient;
}

@Override
public String toString() {
    // Nests the Patient's own toString, or null when there is none; the test looks for this
    // "Referral [referralNumber=" prefix inside report lines.
    return "Referral [referralNumber=" + this.referralNumber + ", paymentAuthorityCode=" + this.paymentAuthorityCode
            + ", referralStatus=" + this.referralStatus + ", referralDate=" + this.referralDate
            + ", referralExpirationDate=" + this.referralExpirationDate + ", patient=" + this.patient + "]";
}
}
