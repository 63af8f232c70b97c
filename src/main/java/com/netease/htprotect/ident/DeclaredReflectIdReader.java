/*
 * Loads a class whose name comes from decodeString, builds it through its declared Context
 * constructor and calls a declared method taking a Context to get an id string. Both members are
 * made accessible first, so non-public ones can be reached. Any failure, including a missing
 * member or a result that is not a String, is caught and returned as null.
 */
package com.netease.htprotect.ident;

import android.content.Context;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public final class DeclaredReflectIdReader {
    public static String getId(Context context) {
        try {
            Class<?> targetClass = Class.forName(decodeString(new char[]{}, ""));
            Constructor<?> ctor = targetClass.getDeclaredConstructor(Context.class);
            ctor.setAccessible(true);

            Method idMethod = targetClass.getDeclaredMethod(decodeString(new char[]{}, ""), Context.class);
            idMethod.setAccessible(true);

            // Construction happens only after both lookups succeed, so a missing method means no
            // instance is created.
            Object targetObject = ctor.newInstance(context);

            return (String) idMethod.invoke(targetObject, context);
        } catch (Exception e) {
            return null;
        }
    }

    // Decodes an obfuscated string in place using the given key.
    private static String decodeString(char[] resChars, String key) {
        char[] keys = key.toCharArray();
        int n = keys.length;
        // The key must be non-empty whenever resChars is, since i % n divides by the key length.
        for (int i = 0; i < resChars.length; i++) {
            if (resChars[i] <= 255) {
                char sChar = resChars[i];
                int z1 = ((((sChar << 7 | sChar >> 1) & 0xFF) + i & 0xFF ^ i) & 0xFF) + 195 & 0xFF;
                int z2 = ((z1 << 7 & 0xFF ^ z1 >> 1 & 0xFF) & 0xFF) - 61 & 0xFF;
                char z3 = (char) (((z2 << 5 & 0xFF | z2 >> 3 & 0xFF) & 0xFF ^ keys[i % n]) & 0xFF);
                resChars[i] = z3;
            } else {
                // Chars above 255 are only XORed with the low byte of the key char, because &
                // binds tighter than ^.
                resChars[i] = (char) ((resChars[i] ^ 0xFF & keys[i % n]) & 0xFFFF);
            }
        }
        return new String(resChars);
    }
}
