/*
 * Turns a server-only step's arguments into a component picked by its op code: 1 gives verify, 3
 * compare, 8 face compare, and any other code verify-compare. photo turns each photo argument into
 * a compare item, and play leaves the screen alone.
 */
package com.lorritor.example;

import android.app.Fragment;
import android.util.Base64;

import com.lorritor.component.AuthComponent;
import com.lorritor.component.AuthComponentFactory;
import com.lorritor.component.CompareItem;
import com.lorritor.component.CompareItemFactory;
import com.lorritor.component.CompareItemSession;
import com.lorritor.ui.SuperActivity;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The steps the server does alone: verify:name,number; compare:photo,photo and
 * compareface:photo,photo (image files, or session:identification|living[:session id]);
 * verifycompare:name,number,photo.
 */
class ServerStep implements ExampleApp.Step {
    /**
     * ExampleApp registers codes 1, 3, 8 and 9 here.
     */
    private final int op;

    ServerStep(int op) {
        this.op = op;
    }

    @Override
    public AuthComponent build(String[] args) throws Exception {
        switch (op) {
            case 1:
                return AuthComponentFactory.getVerifyComponent().setNameAndNumber(args[0], args[1]);
            case 3:
                return AuthComponentFactory.getCompareComponent().setCompareItemA(photo(args[0])).setCompareItemB(photo(args[1]));
            case 8:
                return AuthComponentFactory.getCompareFaceComponent().setCompareItemA(photo(args[0])).setCompareItemB(photo(args[1]));
            // Op 9 lands here and needs three args, the third a photo.
            default:
                return AuthComponentFactory.getVerifyCompareComponent().setNameAndNumber(args[0], args[1]).setCompareItem(photo(args[2]));
        }
    }

    private static CompareItem photo(String file) throws Exception {
        if (file.startsWith("session:")) {
            // "session:living:abc" splits into session, living and abc, giving PHOTO_LIVING with
            // session id abc. Any other type word gives PHOTO_IDENTIFICATION, and without a third
            // part the type is passed alone.
            String[] session = file.split(":");
            CompareItemSession.SessionType type = session[1].equals("living")
                    ? CompareItemSession.SessionType.PHOTO_LIVING : CompareItemSession.SessionType.PHOTO_IDENTIFICATION;
            return session.length > 2 ? CompareItemFactory.getCompareItemBySessionId(session[2], type)
                    : CompareItemFactory.getCompareItemBySessionId(type);
        }
        // Any other argument is a file path, and its bytes are sent as Base64 without line breaks.
        return CompareItemFactory.getCompareItemByBase64(Base64.encodeToString(Files.readAllBytes(Paths.get(file)), Base64.NO_WRAP));
    }

    @Override
    public void play(SuperActivity host, Fragment screen, String[] args) {
    }
}
