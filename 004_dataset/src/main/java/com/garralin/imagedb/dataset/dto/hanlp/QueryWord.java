/*
 * Holds one query word together with its nature, image type, word type, satellite, group and
 * synonym list.
 */
package com.garralin.imagedb.dataset.dto.hanlp;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class QueryWord {

    private String word;

    private String nature;

    private Integer imageType;

    private Integer wordType;

    private String satellite;

    private String groupId;

    private List<String> synonym;

    public QueryWord(String word, String nature,Integer imageType,Integer wordType,String satellite,String groupId) {
        this.word = word;
        this.nature = nature;
        this.imageType = imageType;
        this.wordType = wordType;
        this.satellite = satellite;
        this.groupId = groupId;
        // Starts as an empty mutable list, so callers can append synonyms without a null check.
        this.synonym = new ArrayList<>();
    }
}
