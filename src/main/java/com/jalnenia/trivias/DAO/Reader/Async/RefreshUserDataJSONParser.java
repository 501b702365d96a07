package com.jalnenia.trivias.DAO.Reader.Async;

import android.content.Context;

import com.jalnenia.trivias.DAO.Model.Backend.UserASTrivial;
import com.jalnenia.trivias.DAO.Reader.Backend.UserDAO;
import com.jalnenia.trivias.DAO.Reader.Goods.GoodsDAO;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xmlpull.v1.XmlPullParserException;

public class RefreshUserDataJSONParser {

    Context mContext = null;

    public RefreshUserDataJSONParser(Context context) {
        mContext = context;
    }

    /**
     * Lee los datos actualizados del usuario actual y los aplica.
     * Devuelve 0 si todo fue bien y 1 en caso de error.
     *
     */
    public int parse(String jsonString) throws XmlPullParserException, IOException {

        // Returns 0 only when every update ran. Any exception, including a missing "response"
        // object, gives 1.
        int result;
        try {
            readFeed(jsonString);
            result = 0;
        } catch (Exception ex) {
            result = 1;
        }

        return result;
    }

    private void readFeed(String jsonString) throws JSONException {

        JSONObject responseJSON;
        JSONTokener json = new JSONTokener(jsonString);

        // Paso 1: Creamos la raíz del objeto JSON a partir de un JSONTokener.
        responseJSON = new JSONObject(json);

        // Paso 2: De la raíz, extraemos el nodo "response" del formato JSON: { "response": {}}
        responseJSON = responseJSON.getJSONObject("response");

        //Obtenemos el usuario actual
        UserASTrivial user = UserDAO.getInstance(null).getCurrentUser();

        // Missing or null fields default to zero or an empty string and are still applied below,
        // so an absent key resets that value instead of keeping the old one.
        int coinsAmount = 0;
        int wildcardsAmount = 0;
        int weekPoints = 0;
        String purchasedPackages = "";
        String awardUrl = "";
        String awardWinnerUrl = "";

        if (responseJSON.has("coinsAmount") && !responseJSON.isNull("coinsAmount")) {
            coinsAmount = responseJSON.getInt("coinsAmount");
        }
        if (responseJSON.has("wildcardsAmount") && !responseJSON.isNull("wildcardsAmount")) {
            wildcardsAmount = responseJSON.getInt("wildcardsAmount");
        }
        if (responseJSON.has("weekPoints") && !responseJSON.isNull("weekPoints")) {
            weekPoints = responseJSON.getInt("weekPoints");
        }
        if (responseJSON.has("purchasedPackages") && !responseJSON.isNull("purchasedPackages")) {
            purchasedPackages = responseJSON.getString("purchasedPackages");
        }
        if (responseJSON.has("awardUrl") && !responseJSON.isNull("awardUrl")) {
            awardUrl = responseJSON.getString("awardUrl");
        }
        if (responseJSON.has("awardWinnerUrl") && !responseJSON.isNull("awardWinnerUrl")) {
            awardWinnerUrl = responseJSON.getString("awardWinnerUrl");
        }

        //Se recarga el estado del usuario
        GoodsDAO.getInstance(null).updateCoinsAmount(coinsAmount, false, mContext);
        GoodsDAO.getInstance(null).updateWildcardsAmount(wildcardsAmount, mContext);
        GoodsDAO.getInstance(null).updateUserPoints(weekPoints, mContext);
        GoodsDAO.getInstance(null).setPurchasedPackages(purchasedPackages);
        // If getCurrentUser returned null, this line throws after the goods updates above were
        // already applied, and parse then reports 1.
        user.setAwardUrl(awardUrl);
        user.setAwardWinnerUrl(awardWinnerUrl);

        // Fin del parsing del JSON
    }

}
