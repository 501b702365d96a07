package com.jalnenia.trivias.DAO.Reader.Async;

import com.jalnenia.trivias.DAO.Model.Backend.UserASTrivial;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xmlpull.v1.XmlPullParserException;

public class UserLoginJSONParser {

    /**
     * Lee la respuesta del login y crea el usuario con sus datos
     * generales, o devuelve null si el JSON no se puede leer.
     *
     */
    public UserASTrivial parse(String jsonString) throws XmlPullParserException, IOException {

        // Null covers malformed JSON, a missing "response" object and any exception thrown while
        // building UserASTrivial from it.
        UserASTrivial result;
        try {
            result = readFeed(jsonString);
        } catch (Exception ex) {
            result = null;
        }

        return result;
    }

    private UserASTrivial readFeed(String jsonString) throws JSONException {

        JSONObject responseJSON;
        JSONTokener json = new JSONTokener(jsonString);

        // Paso 1: Creamos la raíz del objeto JSON a partir de un JSONTokener.
        responseJSON = new JSONObject(json);

        // Paso 2: De la raíz, extraemos el nodo "response" del formato JSON: { "response": {}}
        responseJSON = responseJSON.getJSONObject("response");

        // Paso 3: Crear el objeto UserASTrivial desde los datos extraídos del JSON
        UserASTrivial user = new UserASTrivial(responseJSON);

        // Fin del parsing del JSON
        return user;
    }

}
