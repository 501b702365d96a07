package com.jalnenia.trivias.DAO.Reader.Async;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xmlpull.v1.XmlPullParserException;

public class GetPackagesDBDefinitionJSONParser {

    /**
     * Devuelve el nodo "response" de la definición de paquetes,
     * o null si el JSON no se puede leer.
     *
     */
    public JSONObject parse(String jsonString)
            throws XmlPullParserException, IOException {

        // Any failure, whether malformed text, a missing "response" key or a non-object value
        // under it, is reported as null, so callers cannot tell these cases apart.
        JSONObject result;
        try {
            result = readFeed(jsonString);
        } catch (Exception ex) {
            result = null;
        }

        return result;
    }

    private JSONObject readFeed(String jsonString) throws JSONException {

        JSONObject responseJSON;
        JSONTokener json = new JSONTokener(jsonString);

        // Paso 1: Creamos la raíz del objeto JSON a partir de un JSONTokener.
        responseJSON = new JSONObject(json);

        // Paso 2: De la raíz, extraemos el nodo "response" del formato JSON: { "response": {}}
        responseJSON = responseJSON.getJSONObject("response");

        // Fin del parsing del JSON
        return responseJSON;
    }
}
