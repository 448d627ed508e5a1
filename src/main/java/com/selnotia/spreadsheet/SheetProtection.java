package com.selnotia.spreadsheet;

import com.selnotia.util.CharEncoder;
import com.selnotia.util.CodeUtil;
import com.selnotia.util.MutableCharBuffer;

/**
 * Protection settings with a password check.
 */
public class SheetProtection
{
    /**
     * Construct a protection object from an existing protection object,
     * optionally without its password data.
     */
    SheetProtection(SheetProtection protection, boolean clear)
    {
        // Level, mode, scope and locked state are always carried over. With clear set, the
        // password, hash and secret key are dropped and hasPassword becomes false.
        book = protection.book;
        scope = protection.scope;
        mode = protection.mode;
        level = protection.level;
        locked = protection.locked;
        if (clear) {
            secretKey = null;
            hasPassword = false;
            passwordHash = 0;
            password = null;
        }
        else {
            secretKey = protection.secretKey;
            hasPassword = protection.hasPassword;
            passwordHash = protection.passwordHash;
            password = protection.password;
        }
    }

    SheetProtection(Sheet2 workbook)

    {
        book = workbook;
        scope = 0;
        mode = 0;
        level = 18;
        locked = false;
        hasPassword = false;
        passwordHash = 0;
        password = null;
    }

    /**
     * Returns the protection level.
     */
    public int getLevel()
    {
        return level;
    }

    /**
     * Returns the stored password.
     */
    public String getPassword()
    {
        return password;
    }

    /**
     * Checks if the password unlocks the protection.
     */
    public boolean verifyPassword(String password)
    {
        // With no hash set, any password is accepted and the argument is never read.
        if (passwordHash == 0) {
            // no password hash is set
            return true;
        }
        // Characters are encoded with the book's code page into a buffer of two bytes per
        // character. Only the returned length is hashed.
        CharEncoder cr = CodeUtil.getEncoder(book.getCodePage());
        MutableCharBuffer mcb = new MutableCharBuffer(password);
        byte[] keys = new byte[password.length() * 2];
        int length = cr.encode(keys, mcb, 0, mcb.length());
        if (PasswordHasher.hash(keys, length, true) != passwordHash) {
            return false;
        }
        return true;
    }

    Sheet2 book;

    int scope;

    short mode;

    int level;

    boolean locked;

    String secretKey;

    boolean hasPassword;

    /**
     * Password hash; zero when no password is set.
     */
    short passwordHash;

    String password;
}
