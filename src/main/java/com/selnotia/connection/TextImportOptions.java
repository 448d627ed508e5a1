/*
 * Text import options; defaults prompt and tab true, comma false, match what XML omits.
 */
package com.selnotia.connection;

class TextImportOptions
{
    public boolean prompt=true;
    public boolean tab=true;
    public boolean comma=false;
    public String sourceFile;
}
