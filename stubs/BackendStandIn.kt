// Stand-in for the app's backend server (not in the sources): the contract is shared/API.md, read from the
// client (medconfirm/network/ApiService.kt, ui/UpdateChecker.kt).
// A small working server on 127.0.0.1: okhttp's MockWebServer does the HTTP, the Dispatcher below answers from
// real in-memory state (accounts, sessions, invite/reset/setup codes, E2E blobs, pairing hashes, device tokens,
// events, push registrations), never canned replies. It only ever sees opaque "v2." blobs.
// What a real server would send elsewhere is logged (println) and kept in lists runs can read: the e-mailed
// reset codes and the data pushes (`type=check`) it would send to caregivers' phones.
//
//   val server = BackendStandIn(); server.start()
//   DeviceSessionStore.saveServerUrl(server.baseUrl)        // "http://127.0.0.1:<port>/"
//   server.addInviteCode("INVITE-1"); server.seedAdmin("admin@example.com", "admin-password", "Admin")
package com.example.stubs

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.net.InetAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * Serves an in-memory imitation of the app's backend on a loopback port, so its behaviour shows
 * nothing certain about the real server. Each request goes through handle, which runs route while
 * holding lock, turns a BadRequest into a 400 and any other exception into a 500, records "METHOD
 * path -> code", and returns JSON with nulls kept and replyDelayMs applied before the headers. The
 * caregiver, admin and device wrappers check the bearer token before the handler runs, and a
 * device token works only while its account still holds that patient id. Setup and pairing tokens
 * are looked up by sha256 hex and removed when used, so each works once. A resent event id
 * replaces the stored event with a new seq, and only the first event whose id starts with "m-"
 * records a type=check push.
 */
class BackendStandIn {

    class Account(
        val email: String, var password: String, val fullName: String, val role: String,
        val createdAt: String, val ref: String,
    ) {
        var blob: String? = null
        var blobUpdatedAt: String? = null
        val patients = LinkedHashMap<String, Patient>()
    }

    class Patient(val pid: String, var blob: String, var updatedAt: String, var paired: Boolean = false)
    data class Event(val email: String, val pid: String, val id: String, val blob: String, val seq: Long)
    data class DeviceSession(val email: String, val pid: String)
    data class ResetMail(val email: String, val code: String)
    /** What the app sent to api/push/register: a push token, or the error it hit getting one. */
    data class PushRegistration(val email: String, val token: String?, val error: String?)
    /** A data push the server would send; [token] is null when that account registered no push token. */
    data class Push(val email: String, val token: String?, val data: Map<String, String>)

    // ── settings runs may change ──
    @Volatile var basePatientPrice = 4.99
    @Volatile var secondPatientPrice = 3.99
    @Volatile var thirdPatientPrice = 2.99
    @Volatile var additionalPatientPrice = 2.99
    @Volatile var minPasswordLength = 8
    /** How long each reply takes to come back, as over a real network. */
    @Volatile var replyDelayMs = 0L

    // ── state (guarded by `lock`) ──
    private val lock = Any()
    private val accounts = LinkedHashMap<String, Account>()            // lowercased e-mail -> account
    private val caregiverSessions = HashMap<String, String>()           // token -> e-mail
    private val deviceSessions = HashMap<String, DeviceSession>()       // token -> (e-mail, pid)
    private val inviteCodes = HashSet<String>()
    private val resetCodes = HashMap<String, String>()                  // e-mail -> latest code
    private val setupCodes = HashMap<String, String>()                  // sha256 hex -> e-mail, single use
    private val pairingHashes = HashMap<String, DeviceSession>()        // sha256 hex -> (e-mail, pid), single use
    private val events = LinkedHashMap<String, Event>()                 // "email|pid|id" -> event
    private var seq = 0L
    private val mails = ArrayList<ResetMail>()
    private val registrations = ArrayList<PushRegistration>()
    private val pushes = ArrayList<Push>()
    private val requestLog = ArrayList<String>()
    private var appVersion: Map<String, Any?>? = null

    private val rng = SecureRandom()
    private val server = MockWebServer()
    private val moshi = Moshi.Builder().build()
    private val mapAdapter: JsonAdapter<Map<String, Any?>> =
        moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java))
    private val anyAdapter: JsonAdapter<Any> = moshi.adapter(Any::class.java).serializeNulls()

    // ── lifecycle ──

    fun start(): BackendStandIn {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        log("listening on $baseUrl")
        return this
    }

    /** Base URL for the app's server setting; ends with "/". */
    val baseUrl: String get() = "http://127.0.0.1:${server.port}/"

    fun shutdown() = server.shutdown()

    // ── API for runs and tests ──

    fun addInviteCode(code: String) = synchronized(lock) { inviteCodes.add(code.trim()); Unit }

    fun seedAccount(email: String, password: String, fullName: String, role: String = "CAREGIVER"): Account =
        synchronized(lock) { createAccount(email, password, fullName, role) }

    /** Admins exist only by server designation: this is the only way to make one. */
    fun seedAdmin(email: String, password: String, fullName: String): Account = seedAccount(email, password, fullName, "ADMIN")

    /** A caregiver token for [email], as a sign-in would give (e.g. to store a session a run then restores). */
    fun issueToken(email: String): String = synchronized(lock) {
        val acc = accounts[email.trim().lowercase()] ?: error("no account $email")
        newCaregiverToken(acc)
    }

    /**
     * What the web portal shows as a setup QR: `<base>s#<token>.<masterKey b64url>`. Only the token's sha256 hex is
     * kept (single use); the master key (32 bytes, the account's E2E key) only travels inside the link.
     */
    fun mintSetupLink(email: String, masterKey: ByteArray): String = synchronized(lock) {
        require(masterKey.size == 32) { "master key must be 32 bytes" }
        val acc = accounts[email.trim().lowercase()] ?: error("no account $email")
        val token = randomToken(16)
        setupCodes[sha256Hex(token)] = acc.email
        "${baseUrl}s#$token.${b64(masterKey)}".also { log("setup link minted for ${acc.email}") }
    }

    fun lastResetCode(email: String): String? = synchronized(lock) { resetCodes[email.trim().lowercase()] }
    val sentResetMails: List<ResetMail> get() = synchronized(lock) { mails.toList() }
    val sentPushes: List<Push> get() = synchronized(lock) { pushes.toList() }
    val pushRegistrations: List<PushRegistration> get() = synchronized(lock) { registrations.toList() }
    /** "METHOD path -> code", in arrival order. */
    val requests: List<String> get() = synchronized(lock) { requestLog.toList() }

    fun account(email: String): Account? = synchronized(lock) { accounts[email.trim().lowercase()] }
    fun eventsOf(email: String): List<Event> = synchronized(lock) {
        val e = email.trim().lowercase()
        events.values.filter { it.email == e }.sortedBy { it.seq }
    }

    /** Invalidates every device token of [email]'s account: the next device call gets 401. */
    fun revokeDeviceSessions(email: String) = synchronized(lock) {
        deviceSessions.values.removeAll { it.email == email.trim().lowercase() }; Unit
    }

    /** Offers an app version on api/app-version; versionCode 0 or less = none configured (404). */
    fun setAppVersion(versionCode: Long, versionName: String, url: String, notes: String) = synchronized(lock) {
        appVersion = if (versionCode <= 0) null else
            mapOf("versionCode" to versionCode, "versionName" to versionName, "url" to url, "notes" to notes)
    }

    // ── HTTP ──

    private class Reply(val code: Int, val body: Any?)

    private fun handle(req: RecordedRequest): MockResponse {
        val path = (req.path ?: "/").substringBefore('?')
        val reply = try {
            synchronized(lock) { route(req.method ?: "GET", path, req) }
        } catch (e: BadRequest) {
            Reply(400, err(e.message ?: "bad request"))
        } catch (e: Exception) {
            log("error on ${req.method} $path: $e")
            Reply(500, err("server error"))
        }
        synchronized(lock) { requestLog.add("${req.method} $path -> ${reply.code}") }
        return MockResponse().setResponseCode(reply.code)
            .setHeader("Content-Type", "application/json; charset=utf-8")
            .setBody(anyAdapter.toJson(reply.body))
            .setHeadersDelay(replyDelayMs, java.util.concurrent.TimeUnit.MILLISECONDS)
    }

    private class BadRequest(message: String) : Exception(message)

    private fun route(method: String, path: String, req: RecordedRequest): Reply {
        val seg = path.trim('/').split('/').map { URLDecoder.decode(it, "UTF-8") }
        return when {
            method == "POST" && path == "/api/register" -> register(body(req))
            method == "POST" && path == "/api/login" -> login(body(req))
            method == "POST" && path == "/api/reset/request" -> resetRequest(body(req))
            method == "POST" && path == "/api/reset" -> reset(body(req))
            method == "POST" && path == "/api/setup/redeem" -> setupRedeem(body(req))
            method == "POST" && path == "/api/e2e/pair" -> pair(body(req))
            method == "GET" && path == "/api/pricing" -> Reply(200, mapOf(
                "basePatientPrice" to basePatientPrice, "secondPatientPrice" to secondPatientPrice,
                "thirdPatientPrice" to thirdPatientPrice, "additionalPatientPrice" to additionalPatientPrice))
            method == "GET" && path == "/api/app-version" ->
                appVersion?.let { Reply(200, it) } ?: Reply(404, err("no app version published"))

            method == "GET" && path == "/api/e2e/device/sync" -> device(req) { deviceSync(it) }
            method == "POST" && path == "/api/e2e/device/event" -> device(req) { deviceEvent(it, body(req)) }

            method == "GET" && path == "/api/status" -> caregiver(req) { Reply(200, mapOf("hasData" to (it.blob != null))) }
            method == "GET" && path == "/api/me" -> caregiver(req) { loginReply(it) }
            method == "GET" && path == "/api/e2e/sync" -> caregiver(req) { sync(it) }
            method == "PUT" && path == "/api/e2e/account" -> caregiver(req) { putAccount(it, body(req)) }
            method == "PUT" && seg.size == 4 && path.startsWith("/api/e2e/patient/") ->
                caregiver(req) { putPatient(it, seg[3], body(req)) }
            method == "PUT" && seg.size == 5 && path.startsWith("/api/e2e/patient/") && seg[4] == "pairing" ->
                caregiver(req) { putPairing(it, seg[3], body(req)) }
            method == "POST" && path == "/api/push/register" -> pushRegister(req, body(req))
            method == "GET" && path == "/api/admin/overview" -> admin(req) { Reply(200, overview()) }
            method == "GET" && path == "/api/admin/users" -> admin(req) { Reply(200, users()) }
            else -> Reply(404, err("not found: $method $path"))
        }
    }

    // ── auth helpers ──

    private fun bearer(req: RecordedRequest): String? =
        req.getHeader("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()

    private fun caregiver(req: RecordedRequest, then: (Account) -> Reply): Reply {
        val acc = bearer(req)?.let { caregiverSessions[it] }?.let { accounts[it] }
            ?: return Reply(401, err("ავტორიზაცია საჭიროა"))
        return then(acc)
    }

    private fun admin(req: RecordedRequest, then: (Account) -> Reply): Reply = caregiver(req) {
        if (it.role != "ADMIN") Reply(403, err("მხოლოდ ადმინისტრატორისთვის")) else then(it)
    }

    private fun device(req: RecordedRequest, then: (DeviceSession) -> Reply): Reply {
        val s = bearer(req)?.let { deviceSessions[it] }?.takeIf { accounts[it.email]?.patients?.containsKey(it.pid) == true }
            ?: return Reply(401, err("მოწყობილობის სესია არ მოქმედებს"))
        return then(s)
    }

    private fun newCaregiverToken(acc: Account): String = randomToken(24).also { caregiverSessions[it] = acc.email }

    /** LoginResponse: every sign-in (and api/me) hands out a fresh caregiver token. */
    private fun loginReply(acc: Account): Reply = Reply(200, mapOf(
        "token" to newCaregiverToken(acc),
        "email" to acc.email, "fullName" to acc.fullName, "role" to acc.role, "hasData" to (acc.blob != null)))

    // ── account calls ──

    private fun createAccount(email: String, password: String, fullName: String, role: String): Account {
        val e = email.trim().lowercase()
        require(e !in accounts) { "account $e exists" }
        return Account(e, password, fullName.trim(), role, now(), "U%04d".format(accounts.size + 1))
            .also { accounts[e] = it; log("account ${it.ref} $e ($role)") }
    }

    private fun register(b: Map<String, Any?>): Reply {
        val email = str(b, "email").trim().lowercase()
        val password = str(b, "password")
        val fullName = str(b, "fullName").trim()
        val invite = str(b, "inviteCode").trim()
        return when {
            !Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(email) -> Reply(400, err("ელ-ფოსტა არასწორია"))
            fullName.isEmpty() -> Reply(400, err("სახელი აუცილებელია"))
            password.length < minPasswordLength -> Reply(400, err("პაროლი ძალიან მოკლეა (მინ. $minPasswordLength სიმბოლო)"))
            invite !in inviteCodes -> Reply(403, err("მოწვევის კოდი არასწორია"))
            email in accounts -> Reply(409, err("ეს ელ-ფოსტა უკვე დარეგისტრირებულია"))
            else -> loginReply(createAccount(email, password, fullName, "CAREGIVER"))
        }
    }

    private fun login(b: Map<String, Any?>): Reply {
        val acc = accounts[str(b, "email").trim().lowercase()]
        if (acc == null || acc.password != str(b, "password")) return Reply(401, err("ელ-ფოსტა ან პაროლი არასწორია"))
        return loginReply(acc)
    }

    private fun resetRequest(b: Map<String, Any?>): Reply {
        val acc = accounts[str(b, "email").trim().lowercase()]
        if (acc != null) {   // an unknown e-mail gets the same answer, so replies don't reveal accounts
            val code = "%08d".format(rng.nextInt(100_000_000))   // the app's reset form takes 8 characters
            resetCodes[acc.email] = code
            mails.add(ResetMail(acc.email, code))
            log("e-mail to ${acc.email}: password reset code $code")
        }
        return Reply(200, mapOf("success" to true))
    }

    private fun reset(b: Map<String, Any?>): Reply {
        val email = str(b, "email").trim().lowercase()
        val expected = resetCodes[email]
        val acc = accounts[email]
        val newPassword = str(b, "newPassword")
        return when {
            acc == null || expected == null || !expected.equals(str(b, "code").trim(), ignoreCase = true) ->
                Reply(400, err("კოდი არასწორია ან ვადაგასულია"))
            newPassword.length < minPasswordLength -> Reply(400, err("პაროლი ძალიან მოკლეა (მინ. $minPasswordLength სიმბოლო)"))
            else -> {
                resetCodes.remove(email)
                acc.password = newPassword
                loginReply(acc)
            }
        }
    }

    private fun setupRedeem(b: Map<String, Any?>): Reply {
        val email = setupCodes.remove(sha256Hex(str(b, "token")))
            ?: return Reply(400, err("კოდი არასწორია ან უკვე გამოყენებულია"))
        val acc = accounts[email] ?: return Reply(400, err("ანგარიში აღარ არსებობს"))
        return loginReply(acc)
    }

    private fun pushRegister(req: RecordedRequest, b: Map<String, Any?>): Reply {
        val token = bearer(req)
        val email = token?.let { caregiverSessions[it] ?: deviceSessions[it]?.email }
            ?: return Reply(401, err("ავტორიზაცია საჭიროა"))
        val pushToken = (b["token"] ?: b["push_token"]) as? String
        val pushError = (b["error"] ?: b["push_error"]) as? String
        if (pushToken == null && pushError == null) throw BadRequest("token or error required")
        registrations.add(PushRegistration(email, pushToken, pushError))
        log("push registration for $email: " + (pushToken?.let { "token $it" } ?: "error $pushError"))
        return Reply(200, mapOf("success" to true))
    }

    // ── E2E data ──

    private fun sync(acc: Account): Reply = Reply(200, mapOf(
        "account" to acc.blob?.let { mapOf("blob" to it, "updatedAt" to acc.blobUpdatedAt) },
        "patients" to acc.patients.values.map {
            mapOf("pid" to it.pid, "blob" to it.blob, "updatedAt" to it.updatedAt, "paired" to it.paired)
        },
        "events" to events.values.filter { it.email == acc.email }.sortedBy { it.seq }.map(::eventJson)))

    private fun putAccount(acc: Account, b: Map<String, Any?>): Reply {
        acc.blob = blob(b)
        acc.blobUpdatedAt = now()
        return Reply(200, mapOf("success" to true))
    }

    private fun putPatient(acc: Account, pid: String, b: Map<String, Any?>): Reply {
        val blob = blob(b)
        if (pid.isBlank() || pid.length > 100) throw BadRequest("bad patient id")
        if (acc.patients.isNotEmpty() && pid !in acc.patients)
            return Reply(403, err("ერთ ანგარიშზე მხოლოდ ერთი ადამიანის დამატება შეიძლება"))
        val p = acc.patients.getOrPut(pid) { Patient(pid, blob, now()) }
        p.blob = blob
        p.updatedAt = now()
        return Reply(200, mapOf("success" to true))
    }

    private fun putPairing(acc: Account, pid: String, b: Map<String, Any?>): Reply {
        val hash = str(b, "hash").lowercase()
        if (!Regex("^[0-9a-f]{64}$").matches(hash)) throw BadRequest("hash must be sha256 hex")
        if (pid !in acc.patients) return Reply(404, err("ჯერ პაციენტის მონაცემები შეინახეთ"))
        pairingHashes[hash] = DeviceSession(acc.email, pid)
        return Reply(200, mapOf("success" to true))
    }

    private fun pair(b: Map<String, Any?>): Reply {
        val target = pairingHashes.remove(sha256Hex(str(b, "token")))
            ?: return Reply(400, err("კოდი არასწორია ან უკვე გამოყენებულია"))
        val patient = accounts[target.email]?.patients?.get(target.pid)
            ?: return Reply(400, err("პაციენტი აღარ არსებობს"))
        patient.paired = true
        val token = randomToken(24)
        deviceSessions[token] = target
        log("device paired to ${target.email} / ${target.pid}")
        return Reply(200, devicePayload(target, patient) + ("token" to token))
    }

    private fun deviceSync(s: DeviceSession): Reply =
        Reply(200, devicePayload(s, accounts.getValue(s.email).patients.getValue(s.pid)))

    private fun devicePayload(s: DeviceSession, p: Patient): Map<String, Any?> = mapOf(
        "pid" to p.pid, "blob" to p.blob,
        "events" to events.values.filter { it.email == s.email && it.pid == s.pid }.sortedBy { it.seq }.map(::eventJson))

    private fun deviceEvent(s: DeviceSession, b: Map<String, Any?>): Reply {
        val id = str(b, "id")
        if (!Regex("^[dm]-[0-9a-f]{16}$").matches(id)) throw BadRequest("bad event id")
        val blob = blob(b)
        val key = "${s.email}|${s.pid}|$id"
        val isNew = key !in events
        events.remove(key)   // re-inserted with a new seq, so it sorts as the latest change
        events[key] = Event(s.email, s.pid, id, blob, ++seq)
        if (id.startsWith("m-") && isNew) pushCheck(s.email)
        return Reply(200, mapOf("success" to true))
    }

    /** A missed dose: wake the account's caregiver phone(s) with a data push `type=check`. */
    private fun pushCheck(email: String) {
        val tokens = registrations.filter { it.email == email && it.token != null }.map { it.token }.distinct()
        for (t in tokens.ifEmpty { listOf(null) }) {
            pushes.add(Push(email, t, mapOf("type" to "check")))
            log("push type=check to $email " + (t?.let { "(token $it)" } ?: "(no push token registered: not delivered)"))
        }
    }

    private fun eventJson(e: Event) = mapOf("pid" to e.pid, "id" to e.id, "blob" to e.blob, "seq" to e.seq)

    // ── admin ──

    private fun overview(): Map<String, Any?> {
        val active = accounts.values.count { it.patients.isNotEmpty() }
        return mapOf(
            "users" to mapOf("total" to accounts.size, "withData" to accounts.values.count { it.blob != null }),
            "subscriptions" to mapOf("active" to active, "monthlyRevenueGel" to Math.round(active * basePatientPrice * 100) / 100.0),
            "support" to mapOf("pending" to 0),
            "paymentsDemo" to true)
    }

    private fun users(): List<Map<String, Any?>> = accounts.values.map {
        mapOf("ref" to it.ref, "email" to it.email, "role" to it.role, "hasData" to (it.blob != null), "createdAt" to it.createdAt)
    }

    // ── small helpers ──

    private fun body(req: RecordedRequest): Map<String, Any?> {
        val text = req.body.clone().readUtf8()
        return try {
            mapAdapter.fromJson(text.ifBlank { "{}" }) ?: emptyMap()
        } catch (e: Exception) {
            throw BadRequest("malformed JSON")
        }
    }

    private fun str(b: Map<String, Any?>, name: String): String = b[name] as? String ?: ""

    private fun blob(b: Map<String, Any?>): String {
        val blob = str(b, "blob")
        if (!blob.startsWith("v2.") || blob.length < 4 || blob.length > 1_000_000) throw BadRequest("blob must be a v2. envelope")
        return blob
    }

    private fun err(text: String) = mapOf("error" to text)
    private fun now(): String = Instant.now().toString()
    private fun randomToken(bytes: Int): String = b64(ByteArray(bytes).also { rng.nextBytes(it) })
    private fun b64(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    private fun log(msg: String) = println("[BackendStandIn] $msg")

    companion object {
        fun sha256Hex(text: String): String =
            MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
    }
}
