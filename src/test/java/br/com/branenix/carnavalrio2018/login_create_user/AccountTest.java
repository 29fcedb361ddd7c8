/*
 * Covers login, account creation (plain and through Facebook), password reset and the
 * create-account field rules, driving LoginActivity, CreateUserActivity and ResetPasswordActivity
 * through their views. setUp resets the repository, starts the server and clears recorded alert
 * dialogs, so answer sees only alerts raised afterwards. answer waits for an alert, reads it and
 * taps Ok. open follows the intent an activity last started, after asserting its class. The tests
 * read the saved user back through PreferenceManager and CheckHasLogin.
 */
package br.com.branenix.carnavalrio2018.login_create_user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputLayout;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import br.com.branenix.carnavalrio2018.AgendaActivity;
import br.com.branenix.carnavalrio2018.AnalyticsApplication;
import br.com.branenix.carnavalrio2018.AppTestSupport;
import br.com.branenix.carnavalrio2018.R;
import br.com.branenix.carnavalrio2018.TelaInicialActivity;
import br.com.branenix.carnavalrio2018.util.CheckHasLogin;
import br.com.branenix.carnavalrio2018.util.CheckValidation;
import br.com.branenix.carnavalrio2018.util.PreferenceManager;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetRepository();
        AppTestSupport.server();
        // Without this reset, getLatestAlertDialog could return a dialog from an earlier test and
        // answer would return at once.
        ShadowAlertDialog.reset();
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static CharSequence error(Activity a, int id) {
        View v = a.findViewById(id);
        // TextInputLayout wrappers hold their error on the layout, while other fields hold it on
        // the TextView; the result is null when no error is set.
        return v instanceof TextInputLayout ? ((TextInputLayout) v).getError() : ((TextView) v).getError();
    }

    /** Waits for the app's next alert, returns its message and taps its Ok button. */
    private static String answer() {
        AppTestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Reset before tapping Ok, so the next answer waits for a new alert instead of seeing this
        // one.
        ShadowAlertDialog.reset();
        String message = shadowOf(dialog).getMessage().toString();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the Ok click posted to the main looper, such as finishing the activity.
        idle();
        return message;
    }

    private static <T extends Activity> T open(Activity from, Class<T> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // Fails at once when the screen started is not the expected class.
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    private static LoginActivity login() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private static void pickCountry(CreateUserActivity a, String name) {
        ((View) a.findViewById(R.id.txtCountry).getParent()).performClick();
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        ShadowAlertDialog.reset();
        for (int i = 0; i < list.getListView().getCount(); i++) {
            if (name.equals(list.getListView().getItemAtPosition(i))) {
                shadowOf(list).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError(name);
    }

    private static void pickBirthDate(CreateUserActivity a, int yearsBack) {
        tap(a, R.id.txtDateBithdate);
        idle();
        // The picker fragment is found by the tag "tag". The date set is 1 January (month 0),
        // yearsBack years before the current year.
        DialogFragment picker = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("tag");
        DatePickerDialog dialog = (DatePickerDialog) picker.getDialog();
        Calendar c = Calendar.getInstance();
        dialog.updateDate(c.get(Calendar.YEAR) - yearsBack, 0, 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Clears any dialog raised by the pick, so answer cannot mistake it for the app's next
        // alert.
        ShadowAlertDialog.reset();
    }

    /** Brazil, Rio de Janeiro (the state shown first), a city, 20 years back and a gender. */
    private static void fillProfile(CreateUserActivity a) {
        pickCountry(a, "Brazil");
        type(a, R.id.edtCity, "Niterói");
        pickBirthDate(a, 20);
        tap(a, R.id.buttonF);
    }

    @Test
    public void j12LoginFromAGatedEntry() throws Exception {
        AppTestSupport.signUp("j12@example.com");
        AnalyticsApplication.getCoockieInstance().removeAllCookie();
        TelaInicialActivity home = Robolectric.buildActivity(TelaInicialActivity.class).setup().get();
        AppTestSupport.await(() -> !home.mDialog.isShowing());
        ShadowAlertDialog.reset();
        tap(home, R.id.txtMinhaagenda);
        LoginActivity login = open(home, LoginActivity.class);

        tap(login, R.id.btnLogin);
        // Fields are checked in order: the password error appears only once the email is filled.
        assertEquals("Email não pode ser vazio", error(login, R.id.edtEmail));
        type(login, R.id.edtEmail, "j12@example.com");
        tap(login, R.id.btnLogin);
        assertEquals("Senha não pode ser vazio", error(login, R.id.edtPass));
        type(login, R.id.edtPass, "errada");
        tap(login, R.id.btnLogin);
        assertEquals("Email ou senha inválidos.", answer());
        assertFalse(login.isFinishing());

        type(login, R.id.edtPass, "segredo1");
        tap(login, R.id.btnLogin);
        assertEquals("Login realizado com sucesso.", answer());
        assertTrue(login.isFinishing());
        assertTrue(PreferenceManager.getStringPrefs().contains("j12@example.com"));
        tap(home, R.id.txtMinhaagenda);
        assertEquals(AgendaActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void j13CreateAccountClosesLoginToo() {
        LoginActivity login = login();
        tap(login, R.id.btnCreateAccount);
        CreateUserActivity create = open(login, CreateUserActivity.class);
        type(create, R.id.edtEmail, "j13@example.com");
        type(create, R.id.edtPassword, "segredo1");
        type(create, R.id.edtConfirPassword, "segredo1");
        fillProfile(create);
        assertEquals("Rio de Janeiro", ((Spinner) create.findViewById(R.id.spinnerState)).getSelectedItem());
        tap(create, R.id.btnSendData);
        assertEquals("Usuário cadastrado com sucesso.", answer());
        assertTrue(create.isFinishing());
        assertTrue(login.isFinishing());
        assertTrue(CheckHasLogin.Companion.hasLogin());
        String user = PreferenceManager.getStringPrefs();
        // Each field is named in the failure message, so a miss shows which one was not saved.
        for (String field : new String[] {"j13@example.com", "Brazil", "Rio de Janeiro", "Niterói", "Feminino"}) {
            assertTrue(field, user.contains(field));
        }
    }

    @Test
    public void j14FacebookCompletesTheProfileAndBackClearsTheSession() {
        LoginActivity login = login();
        tap(login, R.id.login_button);
        AppTestSupport.await(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent face = shadowOf(login).getNextStartedActivity();
        assertEquals("loginFace", face.getStringExtra("create"));
        CreateUserActivity create = Robolectric.buildActivity(CreateUserActivity.class, face).setup().get();
        for (int id : new int[] {R.id.inputEmail, R.id.inputPassword, R.id.inputConfirPassword}) {
            assertFalse(create.findViewById(id).isEnabled());
        }
        fillProfile(create);
        tap(create, R.id.btnSendData);
        assertEquals("Usuário cadastrado com sucesso.", answer());
        assertTrue(create.isFinishing());
        assertTrue(login.isFinishing());
        String user = PreferenceManager.getStringPrefs();
        assertTrue(user, user.contains("@login.example") && user.contains("Niterói") && user.contains("Feminino"));
        assertTrue(CheckHasLogin.Companion.hasLogin());

        // A new create screen for the same Facebook intent, left with back, ends the session.
        Robolectric.buildActivity(CreateUserActivity.class, face).setup().get().onBackPressed();
        assertFalse(CheckHasLogin.Companion.hasLogin());
    }

    @Test
    public void j15ResetPasswordWithTheMailedToken() throws Exception {
        AppTestSupport.signUp("j15@example.com");
        AnalyticsApplication.getCoockieInstance().removeAllCookie();
        LoginActivity login = login();
        tap(login, R.id.btnResetPassword);
        ResetPasswordActivity reset = open(login, ResetPasswordActivity.class);
        tap(reset, R.id.buttonSend);
        assertEquals("Email inválido ou vazio", error(reset, R.id.inputEmailReset));

        type(reset, R.id.edtEmailReset, "j15@example.com");
        PrintStream out = System.out;
        ByteArrayOutputStream mail = new ByteArrayOutputStream();
        // System.out is swapped for a buffer only while the send runs, and the finally block puts
        // it back even if the alert check fails.
        System.setOut(new PrintStream(mail, true, "UTF-8"));
        try {
            tap(reset, R.id.buttonSend);
            assertTrue(answer().startsWith("Enviamos um token para o seu email"));
        } finally {
            System.setOut(out);
        }
        // Takes the word after "minutos): " in a mail addressed to j15.
        Matcher token = Pattern.compile("Para: j15@example.com[\\s\\S]*minutos\\): (\\w+)").matcher(mail.toString("UTF-8"));
        assertTrue(mail.toString("UTF-8"), token.find());
        // After the send, the email input hides and the token and password block shows.
        assertEquals(View.VISIBLE, reset.findViewById(R.id.layoutPassword).getVisibility());
        assertEquals(View.GONE, reset.findViewById(R.id.inputEmailReset).getVisibility());

        tap(reset, R.id.buttonSend);
        assertEquals("Token não pode ser vazio.", error(reset, R.id.inputTokenReset));
        assertEquals("Senha não pode ser vazio.", error(reset, R.id.inputPasswordReset));
        assertEquals("Confirmar senha não pode ser vazio.", error(reset, R.id.inputConfirPasswordReset));
        type(reset, R.id.edtTokenReset, token.group(1));
        type(reset, R.id.edtPasswordReset, "novasenha");
        type(reset, R.id.edtConfirmPasswordReset, "outrasenha");
        tap(reset, R.id.buttonSend);
        assertEquals("Senhas não podem ser diferente", error(reset, R.id.inputPasswordReset));
        // Mismatched passwords are refused with the progress container still hidden.
        assertEquals(View.GONE, reset.findViewById(R.id.progress_bar_container).getVisibility());
        type(reset, R.id.edtConfirmPasswordReset, "novasenha");
        tap(reset, R.id.buttonSend);
        assertEquals("Sua senha foi alterada com sucesso,\nfaça o login com a nova senha", answer());
        // The reset screen finishes, while the login screen is still open and takes the new
        // password.
        assertTrue(reset.isFinishing());

        type(login, R.id.edtEmail, "j15@example.com");
        type(login, R.id.edtPass, "novasenha");
        tap(login, R.id.btnLogin);
        assertEquals("Login realizado com sucesso.", answer());
    }

    @Test
    public void createAccountRulesShowEachFieldError() {
        CreateUserActivity a = Robolectric.buildActivity(CreateUserActivity.class,
                new Intent().putExtra("create", "normal")).setup().get();
        View state = a.findViewById(R.id.spinnerState), city = a.findViewById(R.id.inputCity);
        assertEquals("United States", ((TextView) a.findViewById(R.id.txtCountry)).getText().toString());
        assertEquals(View.GONE, state.getVisibility());
        assertEquals(View.GONE, city.getVisibility());

        tap(a, R.id.btnSendData);
        assertEquals("Email inválido ou vazio", error(a, R.id.inputEmail));
        assertEquals("Senha não pode ser vazio.", error(a, R.id.inputPassword));
        assertEquals("Confirmar senha não pode ser vazio.", error(a, R.id.inputConfirPassword));
        assertEquals("Sexo não pode ser vazio", error(a, R.id.buttonOther));
        assertEquals("Data de aniversário não pode ser vazio", error(a, R.id.txtDateBithdate));
        // City has no error while it is hidden.
        assertNull(error(a, R.id.inputCity));

        type(a, R.id.edtEmail, "sem-arroba");
        type(a, R.id.edtPassword, "um");
        type(a, R.id.edtConfirPassword, "outro");
        pickCountry(a, "Brazil");
        idle();
        assertEquals(View.VISIBLE, state.getVisibility());
        assertEquals(View.VISIBLE, city.getVisibility());
        tap(a, R.id.btnSendData);
        assertEquals("Email inválido ou vazio", error(a, R.id.inputEmail));
        assertEquals("Senhas não podem ser diferente", error(a, R.id.inputPassword));
        assertEquals("Senhas não podem ser diferente", error(a, R.id.inputConfirPassword));
        assertEquals("Cidade não pode ser vazio", error(a, R.id.inputCity));
        pickCountry(a, "Argentina");
        assertEquals(View.GONE, state.getVisibility());
        assertEquals(View.GONE, city.getVisibility());

        // A birth date 9 years back is refused with a snackbar and leaves the field empty. One 10
        // years back is accepted and shown as 01-01-<year>.
        pickBirthDate(a, 9);
        assertEquals("", ((TextView) a.findViewById(R.id.txtDateBithdate)).getText().toString());
        assertEquals("Data inválida", ((TextView) a.findViewById(R.id.snackbar_text)).getText().toString());
        pickBirthDate(a, 10);
        assertEquals("01-01-" + (Calendar.getInstance().get(Calendar.YEAR) - 10),
                ((TextView) a.findViewById(R.id.txtDateBithdate)).getText().toString());
        assertNull(error(a, R.id.txtDateBithdate));
        tap(a, R.id.buttonM);
        assertNull(error(a, R.id.buttonOther));

        // The state that Brazil's spinner set does not stay with another country's account.
        type(a, R.id.edtEmail, "rules@example.com");
        type(a, R.id.edtPassword, "segredo1");
        type(a, R.id.edtConfirPassword, "segredo1");
        tap(a, R.id.btnSendData);
        assertEquals("Usuário cadastrado com sucesso.", answer());
        // The account is saved without the state Brazil's spinner had selected.
        assertFalse(PreferenceManager.getStringPrefs(), PreferenceManager.getStringPrefs().contains("Rio de Janeiro"));

        // checkBirthdate draws the line at ten years: 31 December ten years back passes, and 1
        // January nine years back fails.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        assertTrue(CheckValidation.Companion.checkBirthdate("31-12-" + (year - 10)));
        assertFalse(CheckValidation.Companion.checkBirthdate("01-01-" + (year - 9)));
    }
}
