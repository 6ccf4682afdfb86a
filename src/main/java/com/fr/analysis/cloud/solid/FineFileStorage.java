package com.fr.analysis.cloud.solid;

import com.fr.json.JSONArray;
import com.fr.third.jodd.datetime.JDateTime;

/**
 * Dated local files of analysis records. Whoever provides it registers it with
 * CloudAnalysisManager.
 */
public interface FineFileStorage {

    void saveByManual(JDateTime dateTime) throws Exception;

    JSONArray getSolidContent(String date);
}
