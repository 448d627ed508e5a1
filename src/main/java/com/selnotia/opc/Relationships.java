/*
 * Keeps relationships in a Hashtable under string keys and answers lookups by key, by a
 * relationship's own id, or by type. add files a relationship under the lowest free "rId<n>" key,
 * while put and replace accept any key, so a key need not equal the stored relationship's id.
 * Every "first" lookup follows Hashtable iteration order, which is unrelated to insertion order.
 */
package com.selnotia.opc;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class Relationships{

    /**
     * Hashtable rejects null keys and null values with NullPointerException.
     */
    private Hashtable<String, Relationship> map = new Hashtable<String, Relationship>();

    public Relationships() {

    }

    /**
     * Deep copy constructor
     */
    public Relationships(Relationships relationships) {
        // The copy keeps the same keys but holds new Relationship objects, so setId on a copy does
        // not reach the source.
        Hashtable newMap = relationships.getMap();
        Iterator keys = newMap.keySet().iterator();
        while(keys.hasNext()) {
            String key = (String)keys.next();
            Relationship src = (Relationship)newMap.get(key);
            Relationship newR = new Relationship(src);
            this.map.put(key, newR);
        }
    }

    /**
     * Returns the live table; changes made through it change this object.
     */
    public Hashtable<String, Relationship> getMap() {
        return map;
    }

    public String add(final Relationship relationship)
    {
        // The relationship is not given the new key as its id; callers get the key from the return
        // value.
        final String id = nextId();
        map.put(id, relationship);
        return id;
    }

    public String nextId()
    {
        String ret = null;
        // Scans upward from 1. With rId1 and rId3 present, rId1 is taken, so rId2 is returned.
        for (int i = 1; i < Integer.MAX_VALUE; ++i) {
            ret = "rId" + i;
            if (!map.containsKey(ret)) {
                break;
            }
        }
        return ret;
    }

    public int size() {
        return map.size();
    }

    public void remove(final String id) {
        map.remove(id);
    }

    public void clear() {
        map.clear();
    }

    public void put(final String key, final Relationship relationship) {
        map.put(key, relationship);
    }

    public void replace(final String key, final Relationship relationship) {
        map.put(key, relationship);
    }

    public String getIdOf(final String key) {
        final Relationship relationship = map.get(key);
        return (relationship != null ? relationship.getId() : null);
    }

    public boolean containsId(final String id) {
        return map.containsKey(id);
    }
    public Relationship get(String key) {
        return map.get(key);
    }

    /**
     * Looks up by map key exactly like get, not by the relationship's id field.
     */
    public Relationship getById(String key) {
        return map.get(key);
    }

    public List<Relationship> findAllByType(String type) {
        List<Relationship> ret = new ArrayList<Relationship>();
        for(String id : map.keySet()) {
            Relationship relationship = map.get(id);
            // Type matching ignores case. A stored relationship with a null type makes this scan,
            // and the other type scans below, throw NullPointerException.
            if(relationship.getType().equalsIgnoreCase(type)) {
                ret.add(relationship);
            }
        }
        return ret;
    }

    public Relationship findFirstByType(String type) {
        for(String id : map.keySet()) {
            Relationship ret = map.get(id);
            if(ret.getType().equalsIgnoreCase(type)) {
                return ret;
            }
        }
        return null;
    }

    public String getTypeById(String id) {
        for(String relId : map.keySet()) {
            Relationship ret = map.get(relId);
            // Matches the argument against each relationship's id, ignoring case, rather than
            // against the map key.
            if(ret.getId().equalsIgnoreCase(id)) {
                return ret.getType();
            }
        }
        return null;
    }

    public String getIdByType(String type) {
        for(String relId : map.keySet()) {
            Relationship ret = map.get(relId);
            if(ret.getType().equalsIgnoreCase(type)) {
                return ret.getId();
            }
        }
        return null;
    }

    public List<String> getIdsByType(String key) {
        ArrayList<String> ret = new ArrayList<String>();
        for(String relId : map.keySet()) {
            Relationship relationship = map.get(relId);
            if(relationship.getType().equalsIgnoreCase(key)) {
                ret.add(relationship.getId());
            }
        }
        return ret;
    }

    public Relationship findFirstByTarget(String type) {
        for(String relId : map.keySet()) {
            Relationship relationship = map.get(relId);
            // The argument is compared with each relationship's id, ignoring case; targets are
            // never read.
            if(relationship.getId().equalsIgnoreCase(type)) {
                return relationship;
            }
        }
        return null;
    }

    /**
     * The key of the first relationship whose path (getId()) is target, or null.
     */
    public String getIdForTarget(String target) {
        for(String key : map.keySet()) {
            Relationship relationship = map.get(key);
            // Unlike the other id lookups, this comparison is case-sensitive. A null target
            // returns null.
            if(target != null && target.equals(relationship.getId())) {
                return key;
            }
        }
        return null;
    }

    public ArrayList<Relationship> findAllByTypeList(String type) {
        ArrayList<Relationship> ret = new ArrayList<Relationship>();
        for(String id : map.keySet()) {
            Relationship relationship = map.get(id);
            if(relationship.getType().equalsIgnoreCase(type)) {
                ret.add(relationship);
            }
        }
        return ret;
    }

    public String getKeyById(String relId) {
        // Null or empty input returns null without scanning.
        if(relId == null || relId.length() <=0) return null;

        for(String key : map.keySet()) {
            Relationship ret = map.get(key);
            if(ret.getId().equalsIgnoreCase(relId))
                return key;
        }
        return null;
    }

    public Iterator keys(){
        // The iterator walks the live key set of the table.
        return map.keySet().iterator();
    }


}
