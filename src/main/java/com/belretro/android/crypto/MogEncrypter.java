/*
 * Returns the crypto key stored in preferences under "cryptoKey". On first use it creates the key
 * with NativeMOG and saves it. A null context falls back to the last saved activity, then to the
 * app context.
 */
package com.belretro.android.crypto;

import android.content.Context;

import com.belretro.android.service.CachedContentService;
import com.belretro.android.util.Preferences;
import com.belretro.jni.NativeMOG;

public class MogEncrypter {

  public static String getCryptoKey(Context c) {
    if(c == null) {
      c = CachedContentService.getLastSavedActivity(); 
      if(c == null) {
        c = CachedContentService.getLastSavedAppContext();
      }
    }
    String cryptoKey = Preferences.get(c, "cryptoKey");
    // A missing or empty stored value is replaced, so later calls return the saved key.
    if(cryptoKey == null || cryptoKey.length() == 0) {
      cryptoKey = NativeMOG.generateCryptoKey();
      Preferences.put(c, "cryptoKey", cryptoKey);
    }    
    return cryptoKey;
  }

}
