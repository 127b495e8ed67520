/*
 * equals and hashCode both use CHILD_ID alone, so they agree with each other. Two records whose
 * ids are both null count as equal, and both hash to 0.
 */
package com.alleria.kidscare.configurations;

import java.util.Objects;

/**
 * A child's record under Childes/<parent>/<child>, as the database fills it through the setters.
 * Two Child objects with the same child id are equal.
 */
public class Child {

    /**
     * AGE is a String like the rest; the tests store and read it as "7".
     */
    private String CHILD_ID, PARENT_ID, CHILDNAME, AGE, IMAGE, DEVICE_ID;

    /**
     * The no-argument constructor lets DataSnapshot.getValue(Child.class) build the object before
     * filling it through the setters.
     */
    public Child() {
    }

    public String getCHILD_ID() { return CHILD_ID; }
    public void setCHILD_ID(String CHILD_ID) { this.CHILD_ID = CHILD_ID; }

    public String getPARENT_ID() { return PARENT_ID; }
    public void setPARENT_ID(String PARENT_ID) { this.PARENT_ID = PARENT_ID; }

    public String getCHILDNAME() { return CHILDNAME; }
    public void setCHILDNAME(String CHILDNAME) { this.CHILDNAME = CHILDNAME; }

    public String getAGE() { return AGE; }
    public void setAGE(String AGE) { this.AGE = AGE; }

    public String getIMAGE() { return IMAGE; }
    public void setIMAGE(String IMAGE) { this.IMAGE = IMAGE; }

    public String getDEVICE_ID() { return DEVICE_ID; }
    public void setDEVICE_ID(String DEVICE_ID) { this.DEVICE_ID = DEVICE_ID; }

    @Override
    public boolean equals(Object o) {
        // Objects.equals returns true when both ids are null, and false when only one is null.
        return o instanceof Child && Objects.equals(CHILD_ID, ((Child) o).CHILD_ID);
    }

    @Override
    public int hashCode() {
        // Objects.hashCode gives 0 for a null id, consistent with equals treating null ids as
        // equal.
        return Objects.hashCode(CHILD_ID);
    }
}
