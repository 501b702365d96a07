package com.jalnenia.trivias.DAO.Reader.Async;

import android.content.Context;

import com.jalnenia.trivias.DAO.Model.Backend.Opponent;
import com.jalnenia.trivias.DAO.Reader.Backend.UserDAO;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xmlpull.v1.XmlPullParserException;

public class SearchUsersJSONParser {

    /**
     * Obtiene el listado de usuario que coinciden con el patrón de búsqueda.
     *
     */
    public int parse(String jsonString, Context mContext) throws XmlPullParserException, IOException {

        // Any exception that readFeed does not catch, including one from the Opponent constructor
        // other than JSONException, is reported as 1.
        int result;
        try {
            result = readFeed(jsonString, mContext);
        } catch (Exception ex) {
            result = 1;
        }

        return result;
    }

    private int readFeed(String jsonString, Context mContext) throws JSONException {

        org.json.JSONObject jsonObject;
        JSONTokener json = new JSONTokener(jsonString);

        // Paso 1: Creamos la raíz del objeto JSON a partir de un JSONTokener.
        jsonObject = new org.json.JSONObject(json);

        // Paso 2: De la raíz, extraemos el nodo "response" del formato JSON: { "response": {}}
        jsonObject = jsonObject.getJSONObject("response");

        // Paso 3: Extraemos el array de oponentes "opponents"
        try {
            // A missing or non-array "opponents" key throws here, before the list is cleared, so
            // the previous results stay.
            JSONArray opponentsInfoJSONArray = jsonObject.getJSONArray("opponents");

            ArrayList<Opponent> opponents = UserDAO.getInstance(null).getSearchedOpponents();
            // The returned list is cleared and refilled in place rather than replaced. A
            // JSONException inside the loop leaves it partly filled and returns 1.
            opponents.clear();

            for (int j = 0; j < opponentsInfoJSONArray.length(); j++) {
                JSONObject opponentInfoJSON = opponentsInfoJSONArray.getJSONObject(j);
                if (opponentInfoJSON != null) {
                    // Leer los datos del oponente
                    Opponent opponent = new Opponent(opponentInfoJSON);

                    // Añadir el oponente a la lista de opponents
                    opponents.add(opponent);
                }
            }

            // Fin del parsing del JSON
            return 0;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return 1;
    }

}
