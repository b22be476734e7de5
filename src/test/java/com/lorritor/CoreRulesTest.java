/*
 * Checks rules that hold without a camera or a server. ID numbers are checked for validity and
 * names for Chinese form. setNameAndNumber refuses bad input on both verify components and keeps
 * the values it had. FormatMessage formats codes and messages. Component settings and the
 * living-action list survive a round trip through a Parcel.
 */
package com.lorritor;

import android.os.Parcel;

import com.lorritor.api.FormatException;
import com.lorritor.component.AuthComponentFactory;
import com.lorritor.component.LivingComponent;
import com.lorritor.component.OCRComponent;
import com.lorritor.component.VerifyCompareComponent;
import com.lorritor.component.VerifyComponent;
import com.lorritor.module.BaseResponse;
import com.lorritor.util.FVSdk;
import com.lorritor.util.FormatMessage;
import com.lorritor.util.IDCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {
    static final String NUMBER = "11010519491231002X";

    @Test
    public void idNumberAndNameRules() {
        assertTrue(IDCard.isValidate(NUMBER));
        // Differs from NUMBER only in its final character, and must be refused.
        assertFalse(IDCard.isValidate("110105194912310021"));
        // One character short of NUMBER.
        assertFalse(IDCard.isValidate("11010519491231002"));
        assertTrue(IDCard.isChinaName("张三"));
        // A name joined with a middle dot is accepted, while a single character or Latin letters
        // are refused.
        assertTrue(IDCard.isChinaName("艾力·买买提"));
        assertFalse(IDCard.isChinaName("张"));
        assertFalse(IDCard.isChinaName("Zhang San"));
    }

    @Test
    public void verifyStepsRefuseBadInputAndKeepEarlierValues() throws FormatException {
        VerifyComponent verify = AuthComponentFactory.getVerifyComponent().setNameAndNumber("张三", NUMBER);
        VerifyCompareComponent verifyCompare = AuthComponentFactory.getVerifyCompareComponent().setNameAndNumber("张三", NUMBER);
        // In each pair only one part is bad: a Latin name with a valid number, then a valid name
        // with an invalid number.
        String[][] bad = {{"Zhang", NUMBER}, {"李四", "110105194912310021"}};
        for (String[] pair : bad) {
            try {
                verify.setNameAndNumber(pair[0], pair[1]);
                fail();
            } catch (FormatException expected) {
            }
            try {
                verifyCompare.setNameAndNumber(pair[0], pair[1]);
                fail();
            } catch (FormatException expected) {
            }
        }
        // The refused calls left the values set on the first call in place.
        assertEquals("张三", verify.getIdName());
        assertEquals(NUMBER, verifyCompare.getIdNumber());
        assertTrue(verify.usable());
    }

    @Test
    public void formatMessageStripsOnlyLocalCodes() {
        // With code 900002 only the message comes back; a BaseResponse with 500003 keeps the code
        // in "code:message" form.
        assertEquals("网络异常", FormatMessage.getInstance().formatMessage("900002", "网络异常"));
        assertEquals("500003:未识别", FormatMessage.getInstance().formatMessage(new BaseResponse("500003", "未识别", "false")));
    }

    @Test
    public void chainSettingsSurviveParcel() {
        OCRComponent ocr = AuthComponentFactory.getOcrComponent().showConfirm(true).canEditIDNumber(true).isSingleFront(true);
        LivingComponent living = AuthComponentFactory.getLivingComponent().setLivingTypeArray(
                new ArrayList<>(Arrays.asList(FVSdk.FVLivingType.FVLivingSmile, FVSdk.FVLivingType.FVLivingShake)), 1);
        // Links the living step after the OCR step, so living is no longer the first step of the
        // chain.
        ocr.setNext(living);

        // Both components go into one parcel. The read position is reset to 0, and they are read
        // back in the order they were written.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(ocr, 0);
        parcel.writeParcelable(living, 0);
        parcel.setDataPosition(0);
        OCRComponent ocrBack = parcel.readParcelable(OCRComponent.class.getClassLoader());
        LivingComponent livingBack = parcel.readParcelable(LivingComponent.class.getClassLoader());

        assertTrue(ocrBack.isShowConfirm() && ocrBack.canEditIDNumber() && ocrBack.isSingleFront());
        // The order of the action list and the count both survive the parcel.
        assertEquals(Arrays.asList(FVSdk.FVLivingType.FVLivingSmile, FVSdk.FVLivingType.FVLivingShake), livingBack.getLivingTypeArray());
        assertEquals(1, livingBack.getLivingCount());
        assertFalse(living.isFirs());
    }
}
