package com.lorritor.example;

import android.app.Fragment;
import android.widget.EditText;

import com.lorritor.R;
import com.lorritor.component.AuthComponent;
import com.lorritor.component.ConfirmComponent;
import com.lorritor.ui.SuperActivity;

/**
 * confirm:name,number[,typed name,typed number]: the person reads the pair, types the other pair
 * if one is given (the number only when it may be edited), and taps confirm once.
 */
class ConfirmStep implements ExampleApp.Step {
    @Override
    public AuthComponent build(String[] args) {
        ConfirmComponent component = new ConfirmComponent();
        component.setIdName(args[0]);
        component.setIdNumber(args[1]);
        // Editable only when a typed pair is given, that is, more than three args.
        component.isEditable(args.length > 3);
        return component;
    }

    @Override
    public void play(SuperActivity host, Fragment screen, String[] args) {
        // The tag marks that confirm was tapped. play is called again and again, and this keeps it
        // to one tap per view.
        if (screen.getView().getTag() != null) {
            return;
        }
        screen.getView().setTag("tapped");
        // args is null when another step opened this screen, and then nothing is typed.
        if (args != null && args.length > 3) {
            ((EditText) screen.getView().findViewById(R.id.udcredit_idCard_name)).setText(args[2]);
            ((EditText) screen.getView().findViewById(R.id.udcredit_idCard_no)).setText(args[3]);
        }
        screen.getView().findViewById(R.id.udcredit_idCard_confirm).performClick();
    }
}
