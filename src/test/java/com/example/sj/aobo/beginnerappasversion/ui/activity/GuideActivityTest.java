/*
 * Covers GuideActivity's first-run agreement dialog and the two texts it links to. The dialog
 * message holds two ClickableSpans that start ContractActivity and PrivacyActivity. Accepting
 * stores Ver 61 in the VERSION_NAME preferences and loginDevice 1.2.20 in SpCache, then opens
 * LoginActivity; declining only finishes. Once Ver is 61, launching skips the dialog and goes
 * straight to login.
 */
package com.example.sj.aobo.beginnerappasversion.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.example.sj.aobo.beginnerappasversion.AppTestSupport;
import com.example.sj.aobo.beginnerappasversion.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import util.SpCache;

public class GuideActivityTest extends AppTestSupport {
    /**
     * Mode 0 is MODE_PRIVATE. The stored Ver here decides whether the dialog appears.
     */
    private static SharedPreferences versions() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("VERSION_NAME", 0);
    }

    private static String started(GuideActivity guide) {
        // getNextStartedActivity removes the intent it returns, so each call consumes one. A call
        // with nothing queued would fail on the null intent.
        return shadowOf(guide).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void agreementLinksOpenTheTextsAndAcceptingOpensLogin() {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(com.afollestad.materialdialogs.R.id.md_text_message);
        Spanned text = (Spanned) message.getText();
        // The next two checks fix the order: links[0] must cover 《用户协议》 and links[1] 《隐私政策》.
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals("《用户协议》", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
        assertEquals("《隐私政策》", text.subSequence(text.getSpanStart(links[1]), text.getSpanEnd(links[1])).toString());
        // Calls onClick directly instead of simulating a touch. The message view is passed as the
        // clicked widget.
        links[0].onClick(message);
        assertEquals(ContractActivity.class.getName(), started(guide));
        links[1].onClick(message);
        assertEquals(PrivacyActivity.class.getName(), started(guide));

        DialogActionExtKt.getActionButton(dialog, WhichButton.POSITIVE).performClick();
        // -1 is only the fallback for a missing key, so reading 61 proves accepting wrote it.
        assertEquals(61, versions().getInt("Ver", -1));
        assertEquals("1.2.20", SpCache.getInstance().getString("loginDevice"));
        assertEquals(LoginActivity.class.getName(), started(guide));
        assertTrue(guide.isFinishing());
    }

    @Test
    public void decliningClosesWithNothingStored() {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        DialogActionExtKt.getActionButton(dialog, WhichButton.NEGATIVE).performClick();
        assertTrue(guide.isFinishing());
        // Getting the -1 fallback back shows that declining never wrote Ver. The null check below
        // shows it started no activity.
        assertEquals(-1, versions().getInt("Ver", -1));
        assertEquals("", SpCache.getInstance().getString("loginDevice"));
        assertNull(shadowOf(guide).getNextStartedActivity());
    }

    @Test
    public void laterLaunchesGoStraightToLogin() {
        // commit writes synchronously, so the launch that follows already sees Ver 61.
        versions().edit().putInt("Ver", 61).commit();
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(LoginActivity.class.getName(), started(guide));
        assertTrue(guide.isFinishing());
    }

    @Test
    public void contractAndPrivacyShowTheirTexts() {
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.contract_text), shownText(ContractActivity.class));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.privacy_text), shownText(PrivacyActivity.class));
    }

    /**
     * Expects the text to be the first child of the first child of the content frame. Changing
     * either layout's nesting breaks these casts.
     */
    private static String shownText(Class<? extends android.app.Activity> type) {
        ViewGroup content = Robolectric.buildActivity(type).setup().get().findViewById(android.R.id.content);
        return ((TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getText().toString();
    }
}
