/*
 * Ordered field list matched by case-insensitive name; a null or unmatched name gives index -1 and
 * field null.
 */
package com.garralin.adf.gis.geodb.field;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the platform's field list; names are matched case-insensitively.
 */
public class Fields implements IFields {
    private final List<IField> fields = new ArrayList<>();

    @Override
    public void addField(IField field) {
        fields.add(field);
    }

    @Override
    public int getFieldCount() {
        return fields.size();
    }

    @Override
    public IField getField(int index) {
        return index < 0 || index >= fields.size() ? null : fields.get(index);
    }

    @Override
    public int findFieldIndex(String name) {
        for (int i = 0; name != null && i < fields.size(); i++) {
            if (name.equalsIgnoreCase(fields.get(i).getName())) return i;
        }
        return -1;
    }

    @Override
    public IField findField(String name) {
        return getField(findFieldIndex(name));
    }
}
