/*
 * JPA entity for a patient, keyed by a database-generated id and carrying only the icn string that
 * a Referral links to.
 */
package gov.va.ccrs.entities.ccra;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

@Entity
public class Patient {
private @Id @GeneratedValue(strategy = GenerationType.IDENTITY) Long id;
private String icn;

public String getIcn() {
    return this.icn;
}

@Override
public String toString() {
    return "Patient [icn=" + this.icn + "]";
}
}
