package com.jalnenia.trivias.DAO.Reader.Async;

import android.content.Context;

import com.jalnenia.trivias.DAO.Reader.Backend.GameDAO;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xmlpull.v1.XmlPullParserException;

public class GetRandomPlayerJSONParser {

    /**
     * Obtiene un jugador aleatorio del sistema.
     *
     */
    public int parse(String jsonString, Context mContext)
            throws XmlPullParserException, IOException {

        // Malformed JSON or a missing "response" object also gives 1, the same code as having no
        // other player.
        int result;
        try {
            result = readFeed(jsonString, mContext);
        } catch (Exception ex) {
            result = 1;
        }

        return result;
    }

    private int readFeed(String jsonString, Context mContext) throws JSONException {

        JSONObject responseJSON;
        JSONTokener json = new JSONTokener(jsonString);

        // Paso 1: Creamos la raíz del objeto JSON a partir de un JSONTokener.
        responseJSON = new JSONObject(json);

        // Paso 2: De la raíz, extraemos el nodo "response" del formato JSON: { "response": {}}
        responseJSON = responseJSON.getJSONObject("response");

        //Leemos la respuesta de si hay algún otro jugador del sistema o no.
        try {
            String randomPlayerUserId = "";
            String randomPlayerName = "";

            if (responseJSON.has("randomPlayerUserId")) {
                randomPlayerUserId = responseJSON.getString("randomPlayerUserId");
            }
            if (responseJSON.has("randomPlayerName")) {
                randomPlayerName = responseJSON.getString("randomPlayerName");
            }

            // Success needs a non-empty user id. The name is stored even when it was absent and
            // left as an empty string.
            if (randomPlayerUserId != null && randomPlayerUserId.length() != 0) {
                // The id and name are written only on success, so a lookup that finds no player
                // keeps the previous selection.
                GameDAO.getInstance(null).setRandomPlayerIdSelected(randomPlayerUserId);
                GameDAO.getInstance(null).setRandomPlayerNameSelected(randomPlayerName);

                // Fin del parsing del JSON
                return 0;
            } else {
                return 1;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return 1;
    }

}
