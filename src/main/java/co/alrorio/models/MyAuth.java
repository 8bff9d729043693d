/*
 * Keeps the signed-in user's state in memory, loaded from a private preferences file when
 * constructed and written back only when saveUser is called. Changing fields through setUser
 * persists nothing by itself, so callers pair it with saveUser, as the token refresh service does.
 */
package co.alrorio.models;

import android.content.Context;
import android.content.SharedPreferences;

import co.alrorio.Constants;

public class MyAuth {
    private boolean logged;
    private int id;
    private String name;
    private String token;

    public MyAuth(Context context) {
        // With nothing stored yet the user reads as not logged in, with id 0 and an empty name and
        // token.
        SharedPreferences myprefs = context.getSharedPreferences(Constants.SHR_PREF_ATH, Context.MODE_PRIVATE);
        logged = myprefs.getBoolean(Constants.PREF_ATH_LGD, false);
        id = myprefs.getInt(Constants.PREF_ATH_ID, 0);
        name = myprefs.getString(Constants.PREF_ATH_NM, "");
        token = myprefs.getString(Constants.PREF_ATH_TKN, "");
    }

    public void setUser(boolean logged, int id, String name, String token) {
        this.logged = logged;
        this.id = id;
        this.name = name;
        this.token = token;
    }

    public void saveUser(Context context) {
        SharedPreferences myprefs = context.getSharedPreferences(Constants.SHR_PREF_ATH, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = myprefs.edit();
        editor.putBoolean(Constants.PREF_ATH_LGD, this.logged);
        editor.putInt(Constants.PREF_ATH_ID, this.id);
        editor.putString(Constants.PREF_ATH_NM, this.name);
        editor.putString(Constants.PREF_ATH_TKN, this.token);
        // commit writes synchronously, so the values are on disk once this method returns.
        editor.commit();
    }



    public boolean isLogged() {
        return logged;
    }


    public int getId() {
        return id;
    }


    public String getName() {
        return name;
    }


    public String getToken() {
        return token;
    }

}
