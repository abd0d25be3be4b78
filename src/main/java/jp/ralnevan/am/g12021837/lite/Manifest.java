/*
 * Exposes one permission name as a compile-time constant string, inlined by javac wherever
 * referenced.
 */
package jp.ralnevan.am.g12021837.lite;

public final class Manifest 
{
    public static final class permission 
    {
        public static final String C2D_MESSAGE = "jp.ralnevan.am.g12021837.lite.permission.C2D_MESSAGE";
    }
}
