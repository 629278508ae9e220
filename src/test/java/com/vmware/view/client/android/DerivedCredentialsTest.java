/*
 * Tests the derived credentials screen in the launcher's settings, reached from the host activity
 * through the dashboard's menu. Virtual smart cards are made from key store certificates and
 * listed with their holder's name. A card's PIN is changed, and the card is removed. Cards whose
 * certificate is missing from the key store are dropped when the list loads. The screens load on
 * their own threads, so the tests poll the views and idle the looper. The database and
 * SmartcardManager singletons are reset before each test.
 */
package com.vmware.view.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.vmware.view.client.android.derivedcredentials.CardCertificatePrompt;
import com.vmware.view.client.android.derivedcredentials.CertificateImportPrompt;
import com.vmware.view.client.android.derivedcredentials.PinCodeInputPrompt;
import com.vmware.view.client.android.derivedcredentials.SmartcardManager;
import com.vmware.view.client.android.settings.SettingsActivity;
import com.vmware.view.client.android.stubs.ShadowKeyChain;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import app.task.CryptoHelper;
import smartcard2.KeyRole;
import smartcard2.KeySlot;
import smartcard2.VirtualSmartCard;

import java.util.List;
import java.util.Map;

/**
 * Derived credentials, from the launcher's settings: a virtual smart card made from a certificate
 * of the key store (the stand-in ShadowKeyChain over stubs/keychain.p12), its PIN changed, and
 * the card removed.
 */
@RunWith(RobolectricTestRunner.class)
public class DerivedCredentialsTest {

    @Before
    public void freshDatabase() {
        // Reuses the sign-in tests' database reset.
        new SignInFlowTest().freshDatabase();
        // the manager keeps the context it was first made with, an earlier test's
        ReflectionHelpers.setStaticField(SmartcardManager.class, "instance", null);
    }

    /** Waits for the screen's loading thread, until the view is shown. */
    private static void awaitShown(View view) throws InterruptedException {
        // Polls up to 100 times, 20 ms apart, so about 2 seconds, and fails if the view is still
        // hidden.
        for (int i = 0; i < 100 && view.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(20);
            SignInFlowTest.idle();
        }
        assertEquals(View.VISIBLE, view.getVisibility());
    }

    /** Opens the screen this one started without waiting for a result. */
    private static <T extends Activity> T open(Activity from, Class<T> expected) {
        T screen = SignInFlowTest.next(from, expected);
        // Takes the started-for-result record off the source activity's queue too, so a later
        // lookup there sees only newer starts.
        shadowOf(from).getNextStartedActivityForResult();
        return screen;
    }

    /**
     * The same PIN goes into both the new and the confirm field, so the confirmation matches.
     */
    private static void enterNewPin(Activity prompt, String pin) {
        ((EditText) prompt.findViewById(R.id.new_pin_code)).setText(pin);
        ((EditText) prompt.findViewById(R.id.new_pin_code_confirm)).setText(pin);
        prompt.findViewById(R.id.button_confirm).performClick();
    }

    /** The launcher's settings, from the dashboard's menu, at the derived credentials header. */
    private static ActivityController<SettingsActivity> openDerivedCredentials() {
        VMwareViewPcoipActivity host =
                Robolectric.buildActivity(VMwareViewPcoipActivity.class).setup().get();
        SignInFlowTest.idle();
        // The host starts the dashboard first. Its settings menu item finishes it, and going back
        // hands that result to the host, which then starts SettingsActivity.
        DashboardPrompt dashboard = SignInFlowTest.next(host, DashboardPrompt.class);
        shadowOf(dashboard).clickMenuItem(R.id.menu_option);
        SignInFlowTest.back(host, dashboard);
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(
                SettingsActivity.class, shadowOf(host).getNextStartedActivityForResult().intent).setup();
        ListView headers = settings.get().getListView();
        // Clicks the one header whose title is the derived credentials string, which opens that
        // settings page.
        for (int i = 0; i < headers.getAdapter().getCount(); i++) {
            PreferenceActivity.Header header = (PreferenceActivity.Header) headers.getAdapter().getItem(i);
            if (header.titleRes == R.string.menu_option_enable_derived_credentials) {
                headers.performItemClick(null, i, i);
            }
        }
        SignInFlowTest.idle();
        return settings;
    }

    @Test
    public void aCardFromTheKeyStoreIsListedWithItsHolderGetsANewPinAndIsRemoved()
            throws InterruptedException {
        ActivityController<SettingsActivity> settings = openDerivedCredentials();
        ListView cards = settings.get().findViewById(R.id.list);
        awaitShown(cards);
        // Nothing is stored yet, so the list starts empty.
        assertEquals(0, cards.getAdapter().getCount());

        // a new card: its PIN, then the authentication certificate picked in the key store
        settings.get().findViewById(R.id.button_add_smartcard).performClick();
        // Pausing settings while the add flow runs lets the resume below reload the card list.
        settings.pause();
        PinCodeInputPrompt pinPrompt = open(settings.get(), PinCodeInputPrompt.class);
        enterNewPin(pinPrompt, "135790");
        CertificateImportPrompt importPrompt = open(pinPrompt, CertificateImportPrompt.class);
        ListView roles = importPrompt.findViewById(android.R.id.list);
        awaitShown(roles);
        // The first role row is picked, and the key chooser is then answered with the key store
        // alias.
        roles.performItemClick(null, 0, 0);
        ShadowKeyChain.choose("dana-carter");
        SignInFlowTest.idle();
        importPrompt.findViewById(R.id.button_ok).performClick();
        assertTrue(importPrompt.isFinishing());

        // back in settings the card is kept, as its certificate is still in the key store
        settings.resume();
        cards = settings.get().findViewById(R.id.list);
        // The reload runs on its own thread, so the adapter count is polled the same way as
        // awaitShown.
        for (int i = 0; i < 100 && cards.getAdapter().getCount() == 0; i++) {
            Thread.sleep(20);
            SignInFlowTest.idle();
        }
        ListAdapter adapter = cards.getAdapter();
        assertEquals(1, adapter.getCount());
        // The card's name is made from the certificate holder's name.
        assertEquals("Smart card Dana Carter", ((TextView) adapter.getView(0, null, cards)
                .findViewById(R.id.textview_card_name)).getText().toString());

        // a new PIN, after the old one
        cards.performItemClick(null, 0, 0);
        CardCertificatePrompt cardPrompt = open(settings.get(), CardCertificatePrompt.class);
        awaitShown(cardPrompt.findViewById(android.R.id.list));
        // The first button of the card screen starts the PIN change, which asks for the old PIN
        // and then the new one.
        cardPrompt.findViewById(android.R.id.button1).performClick();
        PinCodeInputPrompt changePin = SignInFlowTest.next(cardPrompt, PinCodeInputPrompt.class);
        ((EditText) changePin.findViewById(R.id.old_pin_code)).setText("135790");
        // A PIN with a letter in it is accepted.
        enterNewPin(changePin, "24680a");
        // Going back hands the PIN screen's result to the card screen, which then finishes.
        SignInFlowTest.back(cardPrompt, changePin);
        assertTrue(cardPrompt.isFinishing());
        VirtualSmartCard card = SmartcardManager.getInstance(settings.get()).listCards().get(0);
        // The card keeps its PIN encrypted in the manufacturer field, which isPinMatch checks.
        assertTrue(CryptoHelper.isPinMatch("24680a", card.getManufacturer()));

        // a long press removes it
        cards.getOnItemLongClickListener().onItemLongClick(cards, null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE)
                .performClick();
        SignInFlowTest.idle();
        // The adapter read earlier is the same instance, so it now reports no cards.
        assertEquals(0, adapter.getCount());
        assertTrue(SmartcardManager.getInstance(settings.get()).listCards().isEmpty());
    }

    @Test
    public void aCardWhoseCertificateLeftTheKeyStoreIsDroppedAndTheOthersKept()
            throws InterruptedException {
        SmartcardManager manager = SmartcardManager.getInstance(RuntimeEnvironment.getApplication());
        // Three cards are made, but only the last alias has a certificate in the key store.
        for (String alias : new String[] {"removed-by-the-provider", "also-removed", "dana-carter"}) {
            // Each card gets the PIN encrypted with the app secret and one authentication slot
            // named after its alias.
            manager.addCard(alias, CryptoHelper.encrypt("135790", CryptoHelper.getSecret()), Map.of(KeyRole.AUTHENTICATION,
                    new KeySlot(alias, KeyRole.AUTHENTICATION, alias)));
        }

        ListView cards = openDerivedCredentials().get().findViewById(R.id.list);
        awaitShown(cards);
        // Loading the list drops the two cards whose certificate is missing, from the list and
        // from storage.
        assertEquals(1, cards.getAdapter().getCount());
        List<VirtualSmartCard> stored = manager.listCards();
        assertEquals(1, stored.size());
        // The card that is kept holds its alias as its model.
        assertEquals("dana-carter", stored.get(0).getModel());
    }
}
