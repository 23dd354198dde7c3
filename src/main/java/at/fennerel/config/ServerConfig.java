/*
 * Reads server addresses and login result codes once from server.properties in the app's assets
 * and exposes them as final fields of a lazily created single instance. If the asset cannot be
 * opened or read, prop stays empty and every field takes its default: empty URLs and the codes 1,
 * 2, 0, -1 and -2.
 */
package at.fennerel.config;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ServerConfig {
  private static ServerConfig instance = null;

  public final String MAP_URL;
  public final String MAP_LOGIN_URL;
  public final int LOGIN_NORMAL;
  public final int LOGIN_SUPER;
  public final int LOGIN_USER_FALSE;
  public final int LOGIN_PSW_FALSE;
  public final int LOGIN_NOT_ACTIVE;

  private ServerConfig(Context c) {
    Resources resources = c.getResources();
    AssetManager assetManager = resources.getAssets();

    Properties prop = new Properties();
    try {
      InputStream in = assetManager.open("server.properties");
      prop.load(in);
    } catch (IOException e) {
      System.err.println("Cannot access resource server.properties");
    }

    MAP_URL = prop.getProperty("MapListURL", "");
    MAP_LOGIN_URL = prop.getProperty("MapLoginURL", "");
    // Defaults apply only to absent keys; a value that is present goes to parseInt, which throws
    // NumberFormatException for non-numeric text outside any catch.
    LOGIN_NORMAL = Integer.parseInt(prop.getProperty("LoginNormalUser", "1"));
    LOGIN_SUPER = Integer.parseInt(prop.getProperty("LoginSuperUser", "2"));
    LOGIN_USER_FALSE = Integer.parseInt(prop.getProperty("LoginUserFalse", "0"));
    LOGIN_PSW_FALSE = Integer.parseInt(prop.getProperty("LoginPasswdFalse", "-1"));
    LOGIN_NOT_ACTIVE = Integer.parseInt(prop.getProperty("LoginNotActive", "-2"));
  }

  public static ServerConfig getInstance(Context c) {
    if (instance == null) {
      instance = new ServerConfig(c);
    }
    return instance;
  }
}
