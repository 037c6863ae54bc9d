/*
 * Builds a single Compose screen that shows one of three forms inside a card: email sign-in (with
 * a password-reset variant), device pairing by typed or scanned code, or a three-step
 * registration. Nearly all form state lives in local Compose state, most of it saveable, and the
 * booleans isRegisterMode and usePairingCode pick which branch is composed. Validity flags are
 * recomputed from that state on every recomposition and gate the submit buttons. Each finished
 * action is handed to one of the caller's callbacks. EmailInput, PasswordInput,
 * PremiumPrimaryButton and authFieldColors give the fields and buttons a shared look.
 */
package com.example.ui.auth

import android.Manifest
import android.content.pm.PackageManager
import android.util.Patterns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.example.R
import com.example.ui.components.BarcodeCaptureDialog
import com.example.ui.components.ThemeToggleButton
import com.example.ui.theme.MedPalette
import com.example.ui.theme.MedShapes
import com.example.ui.theme.MedTheme

/**
 * The screen keeps all of its input itself and reports results only through the five callbacks.
 * None of the fields are cleared after a callback fires, so the caller decides what happens after
 * a login, a reset request, a reset or a registration, for example by navigating away.
 */
@Composable
fun AuthScreen(
    onLoginWithEmail: (email: String, password: String) -> Unit,
    onLoginWithPairingCode: (code: String) -> Unit,
    onRequestResetCode: (email: String) -> Unit,
    onResetPassword: (email: String, code: String, newPassword: String) -> Unit,
    onRegisterCaregiverWithPatient: (caregiverName: String, email: String, password: String, patientNickname: String, inviteCode: String, registerForSelf: Boolean) -> Unit,
    modifier: Modifier = Modifier
) {
    // The palette read from MedTheme is passed to authFieldColors and supplies every background,
    // accent, hairline and danger colour below. Anything drawn with c follows whichever palette
    // MedTheme provides on the current recomposition.
    val c = MedTheme.c
    // Registration wins over pairing: when isRegisterMode is true, the final else branch is
    // composed whatever usePairingCode holds. With isRegisterMode=false and usePairingCode=true,
    // the pairing form is shown. With both false, the sign-in form is shown.
    var isRegisterMode by rememberSaveable { mutableStateOf(false) }
    var usePairingCode by rememberSaveable { mutableStateOf(false) }
    // This flag only changes the sign-in branch. It swaps the password field for a reset code plus
    // a new password and redirects the main button to onResetPassword.
    var resetPasswordMode by rememberSaveable { mutableStateOf(false) }
    // The reset code is stored uppercased, and the field's change handler never lets it grow past
    // 8 raw characters.
    var resetCode by rememberSaveable { mutableStateOf("") }
    var emailValue by rememberSaveable { mutableStateOf("") }
    // The password and its visibility flag use remember rather than rememberSaveable, so after the
    // activity is recreated they start empty and hidden. Every other field keeps its value. The
    // registration step is saveable, so a user on step 3 after a rotation sees submit disabled
    // until the password is typed again on step 1.
    var passwordValue by remember { mutableStateOf("") }
    // One visibility flag serves all three PasswordInput uses. Revealing the password in one form
    // leaves it revealed in the others.
    var passwordVisible by remember { mutableStateOf(false) }
    // The flag is saveable, so an open scanner dialog reappears after recreation. It is set true
    // only from the pairing branch, by the scan button or a granted camera permission.
    var showQrScanner by rememberSaveable { mutableStateOf(false) }
    
    // Register multi-step flow with runtime persistence so inputs are kept after screen rotations
    var caregiverNameValue by rememberSaveable { mutableStateOf("") }
    // Besides its own text field, this value is overwritten with the caregiver name whenever the
    // self option is chosen on step 2.
    var patientNicknameValue by rememberSaveable { mutableStateOf("") }
    // Stored uppercased by its field on each edit. Separators are kept in the value itself.
    var inviteCodeValue by rememberSaveable { mutableStateOf("") }
    // Registration opens on step 1, the caregiver, and the back-to-login button resets it to 1.
    var registrationStep by rememberSaveable { mutableStateOf(1) }
    // False means the caregiver is registering another patient, which is the default row selected
    // on step 2. The value is sent unchanged as the last callback argument.
    var registerForSelf by rememberSaveable { mutableStateOf(false) }
    // Only the step-3 checkbox changes this. It is part of canSubmitRegistration, so the final
    // button stays disabled until it is ticked.
    var acceptedTerms by rememberSaveable { mutableStateOf(false) }

    // Used only by the two clickable link texts on step 3.
    val uriHandler = LocalUriHandler.current

    val isEmailValid = Patterns.EMAIL_ADDRESS.matcher(emailValue.trim()).matches()
    // Strong password: at least 10 characters.
    val isPasswordValid = passwordValue.length >= 10
    // Only letters and digits are counted. "AB12-CD3" has 8 raw characters but only 7 that count,
    // so it is invalid. Because the field caps raw length at 8, a valid code can contain no
    // separators at all.
    val isResetCodeValid = resetCode.filter { it.isLetterOrDigit() }.length == 8
    
    // The reset form needs a valid email, an 8-character code and a password of at least 10
    // characters. Plain sign-in needs only a valid email and any non-empty password, so a
    // 3-character password still enables "sign in". The isPasswordValid length rule applies only
    // to reset and registration.
    val canSubmitLogin = if (usePairingCode) {
        true
    } else if (resetPasswordMode) {
        isEmailValid && isResetCodeValid && isPasswordValid
    } else {
        isEmailValid && passwordValue.isNotEmpty()
    }

    // As with the reset code, only letters and digits count, so "NUNU-PROV-1234" holds 12. The
    // field uppercases input but does not cap it, so a 13th letter or digit disables submit.
    val isInviteValid = inviteCodeValue.filter { it.isLetterOrDigit() }.length == 12

    // This rechecks every step's fields at the final step. In self mode the nickname rule is
    // skipped, but the caregiver name must still be non-blank.
    val canSubmitRegistration = caregiverNameValue.isNotBlank() && isEmailValid &&
        isPasswordValid &&
        (registerForSelf || patientNicknameValue.isNotBlank()) && 
        isInviteValid && acceptedTerms

    // Elegant solid background
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(c.bg),
        contentAlignment = Alignment.TopStart
    ) {
        // imePadding comes before verticalScroll, so the scrollable area shrinks by the keyboard's
        // height and lower fields can be scrolled above it. The scroll position is remembered but
        // not saved.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .imePadding()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Hero header (brand gradient) with a dark/light toggle
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        Brush.verticalGradient(listOf(c.heroStart, c.heroEnd)),
                        RoundedCornerShape(topStart = 0.dp, topEnd = 0.dp, bottomEnd = 36.dp, bottomStart = 36.dp)
                    )
                    .windowInsetsPadding(WindowInsets.statusBars)
                    .padding(horizontal = 24.dp)
                    .padding(top = 20.dp, bottom = 64.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // The centred logo column and the toggle share one Box. The toggle is declared
                // after the column, so it is drawn over it, aligned to the top end.
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Image(
                        painter = painterResource(id = R.drawable.medconfirm_mark),
                        contentDescription = "ნუნუ",
                        modifier = Modifier.size(72.dp)
                    )
                    Spacer(modifier = Modifier.height(14.dp))
                    Text(
                        text = "ნუნუ",
                        color = Color.White,
                        fontSize = 30.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = "ჯანმრთელობის ჩვევა, რომელსაც ენდობი",
                        color = Color.White.copy(alpha = 0.85f),
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center
                    )
                }
                // Pinned to the header's top end. Because it comes last in the Box, it sits above
                // the logo column and stays tappable where the two overlap.
                ThemeToggleButton(modifier = Modifier.align(Alignment.TopEnd))
            }

            // Main Smooth Card
            Surface(
                modifier = Modifier
                    .padding(horizontal = 18.dp)
                    .offset(y = (-40).dp)
                    .fillMaxWidth()
                    .testTag("auth_main_card"),
                shape = MedShapes.sheet,
                color = c.surface,
                tonalElevation = 0.dp,
                shadowElevation = 10.dp
            ) {
                    // animateContentSize animates the card's height when the branch, the reset
                    // mode or an error line changes what is shown. The card itself is moved up
                    // 40dp by its offset, so it overlaps the header's 64dp bottom padding without
                    // changing the space the layout reserves for it.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(20.dp)
                            .animateContentSize(),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // The sign-in branch also carries the reset-password variant, chosen by
                        // resetPasswordMode further down.
                        if (!isRegisterMode && !usePairingCode) {
                            // ==========================================
                            // LOGIN FORM SCREEN
                            // ==========================================
                            Text(
                                text = "სისტემაში შესვლა",
                                color = MaterialTheme.colorScheme.onSurface,
                                fontSize = 20.sp,
                                fontWeight = FontWeight.Bold
                            )

                            Spacer(modifier = Modifier.height(8.dp))
                            Text(
                                text = "ნუნუ, ერთი ანგარიშით ყველა მოწყობილობა.",
                                color = c.textSecondary,
                                textAlign = TextAlign.Center,
                                fontSize = 13.sp,
                                modifier = Modifier.padding(horizontal = 8.dp)
                            )

                            Spacer(modifier = Modifier.height(28.dp))

                            EmailInput(
                                value = emailValue,
                                onValueChange = { emailValue = it }
                            )

                            // The error text appears only once something has been typed. An empty
                            // field shows no message, although submit stays disabled.
                            if (emailValue.isNotBlank() && !isEmailValid) {
                                Text(
                                    text = "ელ-ფოსტის ფორმატი არასწორია",
                                    color = c.danger,
                                    fontSize = 11.sp,
                                    modifier = Modifier.align(Alignment.Start).padding(start = 4.dp, top = 4.dp)
                                )
                            }

                            Spacer(modifier = Modifier.height(16.dp))

                            // The email field above stays shared between both modes. Reset mode
                            // adds the code field and reuses the password state as the new
                            // password.
                            if (resetPasswordMode) {
                                // An edit that would exceed 8 characters is dropped entirely
                                // rather than cut, so pasting a 9-character string leaves the
                                // previous value in place. Accepted edits are uppercased.
                                OutlinedTextField(
                                    value = resetCode,
                                    onValueChange = { if (it.length <= 8) resetCode = it.uppercase() },
                                    label = { Text("აღდგენის კოდი") },
                                    modifier = Modifier.fillMaxWidth().testTag("auth_reset_code"),
                                    colors = authFieldColors(c),
                                    shape = MedShapes.field,
                                    singleLine = true,
                                )
                                // Like the email warning, this is shown only when the field is
                                // non-blank. For example, "AB12" shows it and "" does not.
                                if (resetCode.isNotBlank() && !isResetCodeValid) {
                                    Text(
                                        text = "აღდგენის კოდი უნდა შედგებოდეს 8 სიმბოლოსგან",
                                        color = c.danger,
                                        fontSize = 11.sp,
                                        modifier = Modifier.align(Alignment.Start).padding(start = 4.dp, top = 4.dp)
                                    )
                                }
                                Spacer(modifier = Modifier.height(12.dp))
                                // This field edits the same passwordValue as the sign-in form, so
                                // whatever was typed there is still present as the new password
                                // when reset mode opens. Pressing Done submits the reset only when
                                // canSubmitLogin holds.
                                PasswordInput(
                                    value = passwordValue,
                                    onValueChange = { passwordValue = it },
                                    visible = passwordVisible,
                                    onVisibleChange = { passwordVisible = it },
                                    label = "ახალი პაროლი",
                                    imeAction = ImeAction.Done,
                                    onDone = {
                                        if (canSubmitLogin) {
                                            // Letters and digits are filtered again before
                                            // sending. A code that passed isResetCodeValid has no
                                            // separators, so the filter leaves it as typed.
                                            onResetPassword(emailValue.trim(), resetCode.filter { it.isLetterOrDigit() }, passwordValue)
                                        }
                                    }
                                )
                                // Warns about the 10-character minimum only after something has
                                // been typed. The same rule is part of canSubmitLogin in reset
                                // mode.
                                if (passwordValue.isNotBlank() && !isPasswordValid) {
                                    Text(
                                        text = "პაროლი უნდა შედგებოდეს მინ. 10 სიმბოლოსგან",
                                        color = c.danger,
                                        fontSize = 11.sp,
                                        modifier = Modifier.align(Alignment.Start).padding(start = 4.dp, top = 4.dp)
                                    )
                                }
                            } else {
                                // The sign-in password field takes the default label. Done runs
                                // the same canSubmitLogin check as the disabled state of the main
                                // button.
                                PasswordInput(
                                    value = passwordValue,
                                    onValueChange = { passwordValue = it },
                                    visible = passwordVisible,
                                    onVisibleChange = { passwordVisible = it },
                                    imeAction = ImeAction.Done,
                                    onDone = {
                                        if (canSubmitLogin) {
                                            // The password is sent exactly as typed, without
                                            // trimming; only the email is trimmed.
                                            onLoginWithEmail(emailValue.trim(), passwordValue)
                                        }
                                    }
                                )
                            }

                            // Exactly one link is shown: back to sign-in while resetting, or
                            // "forgot password" otherwise. Leaving reset mode keeps the email,
                            // code and password values.
                            if (resetPasswordMode) {
                                Spacer(modifier = Modifier.height(8.dp))
                                TextButton(
                                    onClick = {
                                        resetPasswordMode = false
                                    },
                                    modifier = Modifier.align(Alignment.End).testTag("auth_back_to_login"),
                                    contentPadding = PaddingValues(0.dp)
                                ) {
                                    Text(
                                        text = "დაბრუნება შესვლასთან",
                                        color = c.primary,
                                        fontSize = 12.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                            } else {
                                Spacer(modifier = Modifier.height(8.dp))
                                // This switches to reset mode and clears any old code every time.
                                // A code is requested only if the email is valid at that moment.
                                // Once in reset mode this button is replaced by the back link, so
                                // a request skipped for an invalid email needs a trip back and
                                // another tap.
                                TextButton(
                                    onClick = {
                                        resetPasswordMode = true
                                        resetCode = ""
                                        if (isEmailValid) {
                                            // The trimmed email is sent, matching what
                                            // onResetPassword will later receive.
                                            onRequestResetCode(emailValue.trim())
                                        }
                                    },
                                    modifier = Modifier.align(Alignment.End).testTag("auth_reset_password"),
                                    contentPadding = PaddingValues(0.dp)
                                ) {
                                    Text(
                                        text = "დაგავიწყდა პაროლი?",
                                        color = c.primary,
                                        fontSize = 12.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                            }

                            Spacer(modifier = Modifier.height(24.dp))

                            // Main CTA
                            PremiumPrimaryButton(
                                onClick = {
                                    if (resetPasswordMode) {
                                        // The reset path checks canSubmitLogin again inside the
                                        // click handler. The sign-in path relies only on the
                                        // button's enabled flag computed from the same value.
                                        if (canSubmitLogin) {
                                            onResetPassword(emailValue.trim(), resetCode.filter { it.isLetterOrDigit() }, passwordValue)
                                        }
                                    } else {
                                        onLoginWithEmail(emailValue.trim(), passwordValue)
                                    }
                                },
                                enabled = canSubmitLogin,
                                modifier = Modifier
                                    .testTag("auth_submit")
                                    .fillMaxWidth()
                                    .height(56.dp)
                            ) {
                                // The label follows resetPasswordMode, so the same button reads
                                // "save changes" while resetting and "sign in" otherwise.
                                Text(
                                    text = if (resetPasswordMode) "ცვლილებების შენახვა" else "შესვლა",
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.ExtraBold,
                                    color = MaterialTheme.colorScheme.onPrimary
                                )
                            }


                            // Opening registration below does not clear resetPasswordMode. A user
                            // who leaves registration returns to the reset form if it was open
                            // before.
                            Spacer(modifier = Modifier.height(24.dp))

                            // Registration toggle button
                            TextButton(
                                onClick = { isRegisterMode = true },
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                Text(
                                    text = "არ გაქვთ ანგარიში? დარეგისტრირდით",
                                    color = c.primary,
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.ExtraBold
                                )
                            }

                            Spacer(modifier = Modifier.height(8.dp))

                            // Alternative Options
                            if (!usePairingCode) {
                                // Switching to pairing keeps the typed email and password in
                                // state, so they are still there after returning from the pairing
                                // form.
                                TextButton(
                                    onClick = { usePairingCode = true },
                                    modifier = Modifier.fillMaxWidth()
                                ) {
                                    Text(
                                        text = "მაქვს მოწყობილობის დაკავშირების კოდი",
                                        color = c.primary,
                                        fontSize = 13.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                            }
                        } else if (!isRegisterMode && usePairingCode) {
                            // ==========================================
                            // PAIRING CODE SCANNER / INPUT SCREEN
                            // ==========================================
                            var deviceCodeValue by remember { mutableStateOf("") }
                            // The device code above uses plain remember inside this branch. It is
                            // forgotten when the branch leaves composition or the activity is
                            // recreated, so returning to pairing starts with an empty field.
                            val context = LocalContext.current
                            // The permission is read again on every recomposition rather than
                            // cached, so a grant made through the launcher is seen by the next
                            // click.
                            val hasCameraPermission = ContextCompat.checkSelfPermission(
                                context, Manifest.permission.CAMERA
                            ) == PackageManager.PERMISSION_GRANTED
                            
                            // A granted request opens the scanner right away. A denial leaves the
                            // screen unchanged with no message.
                            val permissionLauncher = rememberLauncherForActivityResult(
                                contract = ActivityResultContracts.RequestPermission()
                            ) { isGranted: Boolean ->
                                if (isGranted) {
                                    showQrScanner = true
                                }
                            }

                            // Code Input Field
                            OutlinedTextField(
                                    value = deviceCodeValue,
                                onValueChange = { deviceCodeValue = it },
                                    placeholder = { Text("შეიყვანეთ კოდი (მაგ: MED-XXXX)", color = MaterialTheme.colorScheme.onSurfaceVariant) },
                                    singleLine = true,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .testTag("auth_input_device_code"),
                                shape = RoundedCornerShape(12.dp),
                                colors = authFieldColors(c),
                            )

                            Spacer(modifier = Modifier.height(12.dp))

                            // With permission already granted the dialog opens directly. Otherwise
                            // the system permission request is launched, and its callback above
                            // opens the dialog if the user grants it.
                            OutlinedButton(
                                onClick = {
                                    if (hasCameraPermission) {
                                        showQrScanner = true
                                    } else {
                                        permissionLauncher.launch(Manifest.permission.CAMERA)
                                    }
                                },
                                modifier = Modifier
                                    .testTag("auth_scan_qr")
                                    .fillMaxWidth()
                                    .height(50.dp),
                                shape = RoundedCornerShape(10.dp),
                                border = BorderStroke(1.dp, c.primary)
                            ) {
                                Icon(
                                    imageVector = Icons.Default.CameraAlt,
                                    contentDescription = null,
                                    tint = c.primary,
                                    modifier = Modifier.size(20.dp)
                                )
                                Spacer(modifier = Modifier.width(8.dp))
                                Text("QR კოდის სკანირება კამერით", color = c.primary, fontWeight = FontWeight.Bold)
                            }

                            Spacer(modifier = Modifier.height(24.dp))

                            // The button is enabled at 6 or more raw characters, so "MED-12"
                            // passes. The code is sent exactly as typed, without trimming or case
                            // changes.
                            PremiumPrimaryButton(
                                onClick = { onLoginWithPairingCode(deviceCodeValue) },
                                enabled = deviceCodeValue.length >= 6,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(50.dp)
                            ) {
                                Text("კოდის გააქტიურება", fontSize = 15.sp, color = MaterialTheme.colorScheme.onPrimary)
                            }

                            Spacer(modifier = Modifier.height(8.dp))
                            // Returning to sign-in clears only usePairingCode. The typed device
                            // code is dropped with this branch.
                            TextButton(
                                onClick = { usePairingCode = false },
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                Text("დაბრუნება შესვლაზე ანგარიშით", color = c.textSecondary, fontSize = 12.sp)
                            }

                            // The camera dialog takes a picture and decodes it; a readable code
                            // closes it and is handed on like a typed one. Dismissing only hides it.
                            if (showQrScanner) {
                                // A scanned value goes straight to onLoginWithPairingCode, without
                                // the 6-character minimum that the typed-code button applies.
                                BarcodeCaptureDialog(
                                    title = "QR კოდის სკანირება",
                                    subtitle = "გთხოვთ ფრთხილად მიუახლოვდეთ პაციენტի ტელეფონის ეკრანზე გამოჩენილ QR კოდს skaniruishi.",
                                    onResult = { scanned ->
                                        showQrScanner = false
                                        onLoginWithPairingCode(scanned)
                                    },
                                    onDismiss = { showQrScanner = false }
                                )
                            }

                        } else {
                            // ==========================================
                            // REGISTER FORM SCREEN
                            // ==========================================
                            Text(
                                text = "პროფილის დაფუძნება",
                                color = MaterialTheme.colorScheme.onSurface,
                                fontSize = 20.sp,
                                fontWeight = FontWeight.Bold
                            )

                            Spacer(modifier = Modifier.height(8.dp))
                            // Any step other than 1 or 2 gets the step-3 label.
                            Text(
                                text = if (registrationStep == 1) "ნაბიჯი 1: მომვლელი" else if (registrationStep == 2) "ნაბიჯი 2: პაციენტი" else "ნაბიჯი 3: კლინიკური ინვაიტი",
                                color = c.primary,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold
                            )

                            // The transition does not compare the old and new steps, so going back
                            // also slides the new content in from the right and the old content
                            // out to the left. With clip set to false, content may draw outside
                            // the changing bounds while the size animates.
                            Spacer(modifier = Modifier.height(24.dp))

                            // Animated transition between registration steps
                            AnimatedContent(
                                targetState = registrationStep,
                                transitionSpec = {
                                    (slideInHorizontally(initialOffsetX = { it }) + fadeIn())
                                        .togetherWith(slideOutHorizontally(targetOffsetX = { -it }) + fadeOut())
                                        .using(SizeTransform(clip = false))
                                },
                                label = "register_step_animation"
                            ) { step ->
                                when (step) {
                                    // Step 1 collects the caregiver's name, email and password.
                                    // Moving on requires all three to pass.
                                    1 -> {
                                        Column(modifier = Modifier.fillMaxWidth()) {
                                            // STEP 1: CAREGIVER
                                            OutlinedTextField(
                                                value = caregiverNameValue,
                                                onValueChange = { caregiverNameValue = it },
                                                label = { Text("სახელი მომვლელი (არასავალდებულო - თუ 'For myself', ჩაქრება)") },
                                                modifier = Modifier.fillMaxWidth(),
                                                colors = authFieldColors(c),
                                                shape = RoundedCornerShape(12.dp),
                                                singleLine = true
                                            )

                                            Spacer(modifier = Modifier.height(16.dp))

                                            // This field is a plain OutlinedTextField rather than
                                            // EmailInput, so it has no email keyboard or icon. It
                                            // shares emailValue and the "auth_email" tag with the
                                            // sign-in field; the two are never composed together.
                                            OutlinedTextField(
                                                value = emailValue,
                                                onValueChange = { emailValue = it },
                                                label = { Text("ელ-ფოსტა მომვლელی") },
                                                modifier = Modifier.fillMaxWidth().testTag("auth_email"),
                                                colors = authFieldColors(c),
                                                shape = RoundedCornerShape(12.dp),
                                                singleLine = true
                                            )
                                            if (emailValue.isNotBlank() && !isEmailValid) {
                                                Text(
                                                    text = "ელ-ფოსტის ფორმატი არასწორია",
                                                    color = c.danger,
                                                    fontSize = 11.sp,
                                                    modifier = Modifier.align(Alignment.Start).padding(start = 4.dp, top = 4.dp)
                                                )
                                            }

                                            Spacer(modifier = Modifier.height(16.dp))

                                            // Next is the IME action, and KeyboardActions sets
                                            // only onDone, so the empty onDone never runs. The
                                            // keyboard's Next key keeps its default behaviour of
                                            // moving focus.
                                            PasswordInput(
                                                value = passwordValue,
                                                onValueChange = { passwordValue = it },
                                                visible = passwordVisible,
                                                onVisibleChange = { passwordVisible = it },
                                                label = "პაროლის დაყენება (მინ. 10 სიმბოლო)",
                                                imeAction = ImeAction.Next,
                                                onDone = { }
                                            )
                                            if (passwordValue.isNotBlank() && !isPasswordValid) {
                                                Text(
                                                    text = "პაროლი უნდა შედგებოდეს მინ. 10 სიმბოლოსგან",
                                                    color = c.danger,
                                                    fontSize = 11.sp,
                                                    modifier = Modifier.align(Alignment.Start).padding(start = 4.dp, top = 4.dp)
                                                )
                                            }

                                            Spacer(modifier = Modifier.height(24.dp))

                                            // All three step-1 checks must hold. For example, a
                                            // valid email with a 12-character password but a blank
                                            // name keeps the button disabled.
                                            PremiumPrimaryButton(
                                                onClick = { registrationStep = 2 },
                                                enabled = isEmailValid && isPasswordValid && caregiverNameValue.isNotBlank(),
                                                modifier = Modifier.fillMaxWidth().height(48.dp)
                                            ) {
                                                Text("გაგრძელება - ნაბიჯი 2")
                                            }
                                        }
                                    }
                                    // Step 2 chooses between registering oneself and caring for
                                    // another patient, and collects the patient's name in the
                                    // second case.
                                    2 -> {
                                        Column(modifier = Modifier.fillMaxWidth()) {
                                            // STEP 2: PATIENT CHOICE
                                            Row(
                                                modifier = Modifier
                                                    .fillMaxWidth()
                                                    .clickable {
                                                        // Clicking this row flips the choice, so a second
                                                        // click turns self mode off again, unlike the radio
                                                        // button, which only sets it. The caregiver name is
                                                        // copied into the nickname only on the switch to
                                                        // true. Turning it off leaves the copied name in the
                                                        // nickname field.
                                                        registerForSelf = !registerForSelf
                                                        if (registerForSelf) {
                                                            patientNicknameValue = caregiverNameValue
                                                        }
                                                    }
                                                    .background(
                                                        if (registerForSelf) c.primary.copy(alpha = 0.05f) else Color.Transparent,
                                                        RoundedCornerShape(12.dp)
                                                    )
                                                    .border(
                                                        width = 1.dp,
                                                        color = if (registerForSelf) c.primary else c.hairline,
                                                        shape = RoundedCornerShape(12.dp)
                                                    )
                                                    .padding(12.dp),
                                                verticalAlignment = Alignment.CenterVertically
                                            ) {
                                                // The radio always selects self mode and copies the
                                                // caregiver name again. This refreshes the copy if
                                                // the name was edited on step 1 after an earlier
                                                // selection.
                                                RadioButton(
                                                    selected = registerForSelf,
                                                    onClick = {
                                                        registerForSelf = true
                                                        patientNicknameValue = caregiverNameValue
                                                    }
                                                )
                                                Text("რეგისტრაცია საკუთარი თავისთვის (User for self)", color = MaterialTheme.colorScheme.onSurface, fontSize = 13.sp)
                                            }

                                            Spacer(modifier = Modifier.height(12.dp))

                                            Row(
                                                modifier = Modifier
                                                    .fillMaxWidth()
                                                    .clickable {
                                                        // Choosing the caregiver row does not clear
                                                        // patientNicknameValue. A name copied while self
                                                        // mode was on shows up in the field that appears
                                                        // below.
                                                        registerForSelf = false
                                                    }
                                                    .background(
                                                        if (!registerForSelf) c.primary.copy(alpha = 0.05f) else Color.Transparent,
                                                        RoundedCornerShape(12.dp)
                                                    )
                                                    .border(
                                                        width = 1.dp,
                                                        color = if (!registerForSelf) c.primary else c.hairline,
                                                        shape = RoundedCornerShape(12.dp)
                                                    )
                                                    .padding(12.dp),
                                                verticalAlignment = Alignment.CenterVertically
                                            ) {
                                                RadioButton(
                                                    selected = !registerForSelf,
                                                    onClick = {
                                                        registerForSelf = false
                                                    }
                                                )
                                                Text("საოჯახო / პროფესიული მეურნეობა (Caregiver for patient)", color = MaterialTheme.colorScheme.onSurface, fontSize = 13.sp)
                                            }

                                            Spacer(modifier = Modifier.height(16.dp))

                                            // In self mode the field is hidden, but
                                            // patientNicknameValue still holds the copied
                                            // caregiver name and is sent on submit.
                                            if (!registerForSelf) {
                                                OutlinedTextField(
                                                    value = patientNicknameValue,
                                                    onValueChange = { patientNicknameValue = it },
                                                    label = { Text("სახელი ან მეტსახელი პაციენტესldsa") },
                                                    modifier = Modifier.fillMaxWidth(),
                                                    colors = authFieldColors(c),
                                                    shape = RoundedCornerShape(12.dp),
                                                    singleLine = true
                                                )
                                            }

                                            Spacer(modifier = Modifier.height(24.dp))

                                            Row(verticalAlignment = Alignment.CenterVertically) {
                                                OutlinedButton(
                                                    onClick = { registrationStep = 1 },
                                                    modifier = Modifier.weight(1f).height(48.dp),
                                                    border = BorderStroke(1.dp, c.hairline)
                                                ) {
                                                    Text("უკან", color = c.textSecondary)
                                                }
                                                Spacer(modifier = Modifier.width(12.dp))
                                                // In self mode this check passes through the copied
                                                // caregiver name. That name was non-blank when
                                                // copied only if step 1 was completed first; step
                                                // 1's button ensures it was.
                                                PremiumPrimaryButton(
                                                    onClick = { registrationStep = 3 },
                                                    enabled = patientNicknameValue.isNotBlank(),
                                                    modifier = Modifier.weight(1f).height(48.dp)
                                                ) {
                                                    Text("გაგრძელება - ნაბიჯი 3")
                                                }
                                            }
                                        }
                                    }
                                    3 -> {
                                        Column(modifier = Modifier.fillMaxWidth()) {
                                            // STEP 3: CLINICAL INVITE CODE
                                            Text(
                                                text = "ინვაიტ-კოდი (მიღებული საკლინიკო ჯგუფიდან deep-link ან ინტეგრაციით)",
                                                color = c.textSecondary,
                                                fontSize = 12.sp,
                                                modifier = Modifier.align(Alignment.Start).padding(bottom = 8.dp)
                                            )

                                            // Every edit is uppercased and nothing limits the
                                            // length. The 12-character rule is enforced only
                                            // through isInviteValid on the final button.
                                            OutlinedTextField(
                                                value = inviteCodeValue,
                                                onValueChange = { inviteCodeValue = it.uppercase() },
                                                label = { Text("ინვაიტ-კოდი (12 სიმბოლო)") },
                                                modifier = Modifier.fillMaxWidth(),
                                                colors = authFieldColors(c),
                                                shape = RoundedCornerShape(12.dp),
                                                singleLine = true,
                                                placeholder = { Text("მაგ: NUNU-PROV-1234", color = MaterialTheme.colorScheme.onSurfaceVariant) }
                                            )

                                            Spacer(modifier = Modifier.height(16.dp))

                                            // Terms and conditions checkbox
                                            Row(
                                                modifier = Modifier.fillMaxWidth(),
                                                verticalAlignment = Alignment.CenterVertically
                                            ) {
                                                // The only place that changes acceptedTerms. It is
                                                // saveable, so a tick survives recreation and
                                                // leaving registration.
                                                Checkbox(
                                                    checked = acceptedTerms,
                                                    onCheckedChange = { acceptedTerms = it },
                                                    colors = CheckboxDefaults.colors(
                                                        checkedColor = c.primary,
                                                        checkmarkColor = MaterialTheme.colorScheme.onPrimary
                                                    )
                                                )
                                                Text(
                                                    text = "მე ვეთანხმები ",
                                                    color = MaterialTheme.colorScheme.onSurface,
                                                    fontSize = 11.sp
                                                )
                                                Text(
                                                    text = "მომსახურების პირობებს",
                                                    color = c.primary,
                                                    fontSize = 11.sp,
                                                    fontWeight = FontWeight.Bold,
                                                    modifier = Modifier.clickable {
                                                        // Opens the terms page through the platform URI
                                                        // handler. This only leaves the app and does not
                                                        // change acceptedTerms.
                                                        uriHandler.openUri("https://app.example/terms")
                                                    }
                                                )
                                                Text(
                                                    text = " და ",
                                                    color = MaterialTheme.colorScheme.onSurface,
                                                    fontSize = 11.sp
                                                )
                                                Text(
                                                    text = "პრივატობის პოლიტიკას",
                                                    color = c.primary,
                                                    fontSize = 11.sp,
                                                    fontWeight = FontWeight.Bold,
                                                    modifier = Modifier.clickable { uriHandler.openUri("https://app.example/privacy") }
                                                )
                                                Text(
                                                    text = ".",
                                                    color = MaterialTheme.colorScheme.onSurface,
                                                    fontSize = 11.sp
                                                )
                                            }

                                            Spacer(modifier = Modifier.height(24.dp))

                                            Row(verticalAlignment = Alignment.CenterVertically) {
                                                OutlinedButton(
                                                    onClick = { registrationStep = 2 },
                                                    modifier = Modifier.weight(1f).height(48.dp),
                                                    border = BorderStroke(1.dp, c.hairline)
                                                ) {
                                                    Text("უკან", color = c.textSecondary)
                                                }
                                                Spacer(modifier = Modifier.width(12.dp))
                                                // The caregiver name, nickname and invite code are
                                                // sent untrimmed, and the invite code keeps any
                                                // separators, unlike the reset code, which is
                                                // filtered. Only the email is trimmed.
                                                PremiumPrimaryButton(
                                                    onClick = {
                                                        onRegisterCaregiverWithPatient(
                                                            caregiverNameValue,
                                                            emailValue.trim(),
                                                            passwordValue,
                                                            patientNicknameValue,
                                                            inviteCodeValue,
                                                            registerForSelf
                                                        )
                                                    },
                                                    enabled = canSubmitRegistration,
                                                    modifier = Modifier.weight(1f).height(48.dp)
                                                ) {
                                                    Text("დასრულება და რეგისტრაცია")
                                                }
                                            }
                                        }
                                    }
                                    else -> {
                                        // A step outside 1 to 3 composes nothing and writes 1
                                        // back, so the next recomposition shows step 1.
                                        registrationStep = 1
                                    }
                                }
                            }

                            // This gap sits below AnimatedContent, so the link to sign-in stays
                            // visible on every registration step.
                            Spacer(modifier = Modifier.height(16.dp))
                            // Leaving registration resets the step to 1, the initial value. Typed
                            // fields and the self choice are kept for the next visit.
                            TextButton(
                                onClick = {
                                    isRegisterMode = false
                                    registrationStep = 1
                                },
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                Text("უკვე გაქვთ ანგარიში? ავტორიზაცია", color = c.primary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
            }
            
            // Pads by the navigation bar inset plus 8dp, so the last button can be scrolled clear
            // of the system bar.
            Spacer(modifier = Modifier
                .windowInsetsPadding(WindowInsets.navigationBars)
                .height(8.dp))
        }
    }
}

/**
 * A styled email field with the email keyboard and a Next action. No keyboard actions are set, so
 * Next uses the default focus move.
 */
@Composable
private fun EmailInput(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text("ელ-ფოსტა") },
        modifier = modifier
            .fillMaxWidth()
            .testTag("auth_email"),
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next),
        leadingIcon = {
            Icon(imageVector = Icons.Default.Email, contentDescription = null, modifier = Modifier.size(20.dp))
        },
        shape = RoundedCornerShape(10.dp),
        colors = authFieldColors(MedTheme.c)
    )
}

/**
 * A hoisted password field: the caller owns the text and the visibility flag. onDone is wired only
 * to the Done action, so with ImeAction.Next it never fires.
 */
@Composable
private fun PasswordInput(
    value: String,
    onValueChange: (String) -> Unit,
    visible: Boolean,
    onVisibleChange: (Boolean) -> Unit,
    label: String = "პაროლი",
    imeAction: ImeAction = ImeAction.Done,
    onDone: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The "auth_password" tag is applied in all three uses. Only one PasswordInput is composed at
    // a time, so it always points at the password field currently on screen.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        modifier = modifier
            .fillMaxWidth()
            .testTag("auth_password"),
        singleLine = true,
        visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
        trailingIcon = {
            IconButton(onClick = { onVisibleChange(!visible) }) {
                // The icon shows the action a tap performs: an eye while hidden and a crossed eye
                // while visible.
                Icon(
                    imageVector = if (visible) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                    contentDescription = null,
                    tint = MedTheme.c.textSecondary
                )
            }
        },
        leadingIcon = {
            Icon(imageVector = Icons.Default.Lock, contentDescription = null, modifier = Modifier.size(20.dp))
        },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = imeAction),
        keyboardActions = KeyboardActions(onDone = { onDone() }),
        shape = RoundedCornerShape(10.dp),
        colors = authFieldColors(MedTheme.c)
    )
}

/**
 * A Material3 Button with the theme's primary container colour and a surfaceVariant container
 * while disabled, so blocked submits are visibly greyed out. The content lambda is placed
 * unchanged in the button's row.
 */
@Composable
private fun PremiumPrimaryButton(
    onClick: () -> Unit,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit
) {
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier,
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = MaterialTheme.colorScheme.primary,
            disabledContainerColor = MaterialTheme.colorScheme.surfaceVariant
        )
    ) {
        // The content runs in the Button's RowScope, so callers may place several children side by
        // side.
        content()
    }
}

// Themed OutlinedTextField colors so inputs are readable in both light and dark mode.
@Composable
internal fun authFieldColors(c: MedPalette): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = c.textPrimary,
    unfocusedTextColor = c.textPrimary,
    focusedLabelColor = c.primary,
    unfocusedLabelColor = c.textSecondary,
    focusedBorderColor = c.primary,
    unfocusedBorderColor = c.hairline,
    cursorColor = c.primary,
    focusedLeadingIconColor = c.primary,
    unfocusedLeadingIconColor = c.textSecondary,
    focusedContainerColor = c.surface,
    unfocusedContainerColor = c.surface,
)
