/*
 * Holds one package relationship as an id, a type, a target and an external flag, and only the id
 * can change after construction, through setId. Constructors that take no target leave it null,
 * and those that take no flag leave external false.
 */
package com.selnotia.opc;

/**
 * A package relationship: id, type, target and whether the target is external.
 */

public class Relationship {
    private boolean external;

    private String id;

    private String type;

    private String target;

    private Relationship() {

    }

    /**
     * Copy constructor
     * @param relationship the relationship to copy
     */
    public Relationship(Relationship relationship) {
        // Copies the four values by reference. Strings are immutable, so a later setId on either
        // object leaves the other untouched.
        this.id = relationship.getId();
        this.type = relationship.getType();
        this.target = relationship.getTarget();
        this.external = relationship.isExternal();
    }
    /**
     * Create Relationships
     * @param i the id
     * @param t the type
     */
    public Relationship(String i, String t) {
        this.id = i;
        this.type = t;
    }

    public Relationship(String relationshipId, String relationshipType, String relationshipTarget) {
        this.id = relationshipId;
        this.type = relationshipType;
        this.target = relationshipTarget;
    }
    public Relationship(String relationshipId, String relationshipType, String relationshipTarget, boolean isExternal) {
        this.id = relationshipId;
        this.type = relationshipType;
        this.target = relationshipTarget;
        this.external = isExternal;
    }

    public Relationship(String id, String type, boolean external) {
        this(id, type);
        this.external = external;
    }

    public boolean isExternal() {
        return external;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public String getTarget() {
        return target;
    }

}
