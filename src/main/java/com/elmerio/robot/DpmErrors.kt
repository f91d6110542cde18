package com.elmerio.robot

/**
 * DpmErrors — biên dịch đầu ra thô của lệnh `dpm` đặt chủ máy thành hướng dẫn tiếng Việt mà bố
 * hiểu được, kèm từng bước gỡ và bấm "kiểm tra lại". Pure logic (không dựa vào UI/Context).
 *
 * Bối cảnh: Android CHỈ cho đặt chủ máy khi máy CHƯA có tài khoản (account) NÀO và CHỈ có MỘT
 * user. Module này biên dịch các câu báo lỗi khó hiểu thành việc bố cần làm.
 */
object DpmErrors {

    const val PKG = BuildConfig.APPLICATION_ID
    /**
     * The component is in "package/class" form, which is the form `dpm` takes for an admin.
     */
    const val ADMIN = "$PKG/com.elmerio.robot.AdminReceiver"
    const val LAUNCHER = "$PKG/com.elmerio.robot.LauncherActivity"

    data class User(val id: Int, val name: String)
    data class Account(val name: String, val type: String, val label: String)

    /** Một vấn đề preflight để bố xử lý (`code`, `title`, `items`, `steps`). */
    data class Problem(
        val code: String,
        val title: String,
        val items: List<String> = emptyList(),
        val steps: List<String>,
    )

    /** Kết quả phân tích đầu ra `dpm`. */
    data class DpmOutcome(
        val ok: Boolean,
        val already: Boolean = false,
        val problem: Problem? = null,
    )

    /** Bảng kiểu tài khoản → tên dễ đọc. */
    private val ACCOUNT_NAMES: Map<String, String> = mapOf(
        "com.google" to "Google",
        "com.osp.app.signin" to "Samsung",
        "com.xiaomi" to "Xiaomi (Mi)",
        "com.oppo.usercenter" to "OPPO",
        "com.heytap.usercenter" to "OPPO / realme (HeyTap)",
        "com.coloros.account" to "OPPO",
        "com.vivo.account" to "vivo",
        "com.huawei.hwid" to "Huawei",
        "com.whatsapp" to "WhatsApp",
        "com.facebook.auth.login" to "Facebook",
        "com.microsoft.workaccount" to "Microsoft",
        "com.microsoft.office" to "Microsoft Office",
        "com.zing.zalo" to "Zalo",
        "com.viber.voip.account" to "Viber",
        "com.skype.contacts.sync" to "Skype",
    )

    // --- preflight (phát hiện trước) ---

    /** Bóc danh sách user từ các đoạn `UserInfo{id:tên...}`. */
    fun parseUsers(text: String?): List<User> =
        Regex("UserInfo\\{(\\d+):([^:}]*)")
            .findAll(text ?: "")
            .map { User(it.groupValues[1].toInt(), it.groupValues[2]) }
            .toList()

    /** Gọi tên một user cho người xài. */
    fun userLabel(u: User): String = when {
        // The id checks come before the name checks. For example, id 0 is always "primary", even
        // if its name contains "work".
        u.id == 0 -> "Người dùng chính"
        // The range is inclusive: 150 through 160.
        u.id in 150..160 -> "Thư mục bảo mật (Secure Folder)"
        u.id == 95 || u.id == 999 ||
            Regex("dual|clone|parallel", RegexOption.IGNORE_CASE).containsMatchIn(u.name) ->
            "App nhân bản (Dual Messenger / Ứng dụng kép)"
        Regex("private", RegexOption.IGNORE_CASE).containsMatchIn(u.name) -> "Không gian riêng tư (Private Space)"
        Regex("work|công việc", RegexOption.IGNORE_CASE).containsMatchIn(u.name) -> "Hồ sơ công việc"
        else -> "Người dùng \"" + u.name.ifEmpty { u.id.toString() } + "\""
    }

    /** Bóc `(tên, kiểu)` tài khoản từ các dòng `Account {name=..., type=...}` (khử trùng lặp). */
    fun parseAccounts(text: String?): List<Account> {
        // The lazy name group lets names contain commas. The type stops at '}' or whitespace.
        val re = Regex("Account \\{name=(.*?), type=([^}\\s]+)\\}")
        val seen = HashSet<String>()
        val out = ArrayList<Account>()
        re.findAll(text ?: "").forEach { m ->
            val name = m.groupValues[1]
            val type = m.groupValues[2]
            // The same name and type can appear several times in the dump, but each pair is listed
            // only once.
            val key = "$name|$type"
            // An unknown type shows its raw type string as the label.
            if (seen.add(key)) out.add(Account(name, type, ACCOUNT_NAMES[type] ?: type))
        }
        return out
    }

    /** Tên app đang là chủ máy (dòng `admin=ComponentInfo{app/...}`), "" nếu không có. */
    fun parseDeviceOwner(text: String?): String {
        val t = text ?: ""
        // Chỉ tìm trong 600 ký tự sau tiêu đề "Device Owner".
        val idx = Regex("Device Owner:?\\s*\\n").find(t)?.range?.first ?: return ""
        val blk = t.substring(idx, minOf(idx + 600, t.length))
        // Only the package part is captured, meaning everything before the first '/' or '}'.
        return Regex("admin=ComponentInfo\\{([^/}]+)/").find(blk)?.groupValues?.get(1) ?: ""
    }

    /**
     * Kiểm tra trước — liệt kê các lý do máy sẽ từ chối đặt chủ máy, mỗi lý do kèm cách xử lý.
     * List rỗng nghĩa là không phát hiện vấn đề nào.
     */
    fun preflightProblems(users: List<User>, accounts: List<Account>, owner: String): List<Problem> {
        val out = ArrayList<Problem>()
        // No owner (""), or an owner that is already this package, is not a problem.
        if (owner.isNotEmpty() && owner != PKG) out.add(ownerProblem(owner))
        // Every user except id 0 is reported, each under its `userLabel`.
        val nonPrimary = users.filter { it.id != 0 }
        if (nonPrimary.isNotEmpty()) out.add(usersProblem(nonPrimary.map { userLabel(it) }))
        // Each item reads "label: name", for example "Google: a@b".
        if (accounts.isNotEmpty()) out.add(accountsProblem(accounts.map { "${it.label}: ${it.name}" }))
        return out
    }

    /**
     * The items default to empty because `explainDpm` raises this problem from error text that
     * lists no accounts.
     */
    private fun accountsProblem(items: List<String> = emptyList()) = Problem(
        code = "accounts",
        title = "Máy của bé còn tài khoản",
        items = items,
        steps = listOf(
            "Android chỉ cho làm chủ máy khi máy không có tài khoản nào (Google, Samsung, Zalo, WhatsApp…).",
            "Cách chắc nhất: khôi phục cài đặt gốc lại, và ở các bước thiết lập bấm Bỏ qua mọi bước đăng nhập.",
            "Hoặc vào Cài đặt → Tài khoản và sao lưu → Quản lý tài khoản, gỡ từng tài khoản. App nào tự tạo tài khoản (Zalo, WhatsApp…) thì gỡ cài đặt app đó.",
            "Xong bấm Kiểm tra lại. Sau khi khoá, bố mẹ đăng nhập Google trong Petoo như bình thường.",
        ),
    )

    /**
     * The items default to empty for the same reason as `accountsProblem`.
     */
    private fun usersProblem(items: List<String> = emptyList()) = Problem(
        code = "users",
        title = "Máy của bé có thêm người dùng hoặc không gian riêng",
        items = items,
        steps = listOf(
            "Android chỉ cho làm chủ máy khi máy có đúng một người dùng.",
            "Samsung: tắt Thư mục bảo mật (Cài đặt → Bảo mật → Thư mục bảo mật → Gỡ cài đặt) và Dual Messenger (Cài đặt → Tính năng nâng cao).",
            "Máy khác: gỡ Ứng dụng kép / Không gian thứ hai / Không gian riêng tư, và xoá người dùng khác trong Cài đặt → Hệ thống → Nhiều người dùng.",
            "Hoặc khôi phục cài đặt gốc lại cho sạch. Xong bấm Kiểm tra lại.",
        ),
    )

    /**
     * `owner` can be "" when `explainDpm` could not read the package. In that case the problem
     * carries no items.
     */
    private fun ownerProblem(owner: String) = Problem(
        code = "owner",
        title = "Máy của bé đang do app khác quản lý",
        items = if (owner.isNotEmpty()) listOf(owner) else emptyList(),
        steps = listOf(
            "Máy đã có một app làm chủ máy (thường là app quản lý của công ty, trường học, hoặc máy trả góp).",
            "Mỗi máy chỉ có một chủ máy. Gỡ app đó theo hướng dẫn của nơi cấp, hoặc khôi phục cài đặt gốc, rồi làm lại.",
        ),
    )

    // --- explainDpm ---

    private fun has(s: String, pattern: String): Boolean =
        Regex(pattern, RegexOption.IGNORE_CASE).containsMatchIn(s)

    /**
     * Biên dịch đầu ra `dpm` thành `{ok, already, problem}`.
     * `ok`/`already`: máy đã là chủ hoặc vừa đặt được. `problem`: object `Problem`
     * biết nói. Stderr dpm ra tiếng Anh nên khớp theo chữ trong câu báo lỗi.
     */
    fun explainDpm(output: String?): DpmOutcome {
        // A null output becomes "". That matches no pattern and ends in the "unknown" problem.
        val out = output ?: ""

        // Thành công: có dòng bắt đầu bằng "Success".
        if (Regex("^\\s*Success", RegexOption.MULTILINE).containsMatchIn(out)) return DpmOutcome(ok = true)

        // Còn tài khoản.
        if (has(out, "already (some )?accounts|accounts on the device")) return DpmOutcome(ok = false, problem = accountsProblem())

        // Còn > 1 người dùng (user phụ / Secure Folder / Work profile / Private Space).
        if (has(out, "several users|non-?system user|already some users|multiple users")) return DpmOutcome(ok = false, problem = usersProblem())

        // Đã có chủ máy khác.
        if (has(out, "device owner.*already set(?![-\\s]?up)|already has a device owner")) {
            // The package is read from text like "but device owner (ComponentInfo{x.y/...". It
            // stops at the first character that is not a word character or a dot. If nothing
            // matches, `existing` is "" and the owner problem is built with no items.
            val m = Regex("but device owner \\((?:ComponentInfo\\{)?([\\w.]+)/", RegexOption.IGNORE_CASE).find(out)
            val existing = m?.groupValues?.get(1) ?: ""
            // Đã là Petoo → coi như thành công.
            return if (existing == PKG) DpmOutcome(ok = true, already = true) else DpmOutcome(ok = false, problem = ownerProblem(existing))
        }

        // Đã có chủ HỒ SƠ công việc / managed profile.
        if (has(out, "profile owner")) {
            return DpmOutcome(ok = false, problem = Problem(
                code = "profile",
                title = "Máy có hồ sơ công việc hoặc app quản lý khác",
                steps = listOf(
                    "Một app khác đang quản lý người dùng này (hồ sơ công việc, app quản lý của trường hoặc công ty).",
                    "Gỡ hồ sơ công việc trong Cài đặt → Tài khoản, hoặc khôi phục cài đặt gốc, rồi làm lại.",
                ),
            ))
        }

        // Đã thiết lập / qua màn hình khởi đầu.
        if (has(out, "already (been )?provisioned|already set-?up|already setup|setup.*complete")) {
            return DpmOutcome(ok = false, problem = Problem(
                code = "provisioned",
                title = "Máy đã thiết lập xong nên Android không cho đổi chủ máy",
                steps = listOf(
                    "Android chỉ cho đặt chủ máy khi máy chưa có tài khoản nào và chỉ có một người dùng.",
                    "Gỡ hết tài khoản và người dùng phụ (bấm Kiểm tra lại để xem), hoặc khôi phục cài đặt gốc rồi làm lại từ đầu.",
                ),
            ))
        }

        // App quản trị của lần thử trước vẫn đang bị gỡ → chờ hoặc khởi động lại.
        if (has(out, "Not active admin|being removed")) {
            // These phrases overlap with `dpmShouldRetry`. The caller may retry before showing
            // this problem.
            return DpmOutcome(ok = false, problem = Problem(
                code = "stuck",
                title = "Máy của bé còn đang dọn lần thử trước",
                steps = listOf(
                    "Chờ khoảng nửa phút rồi bấm Thử lại.",
                    "Vẫn lỗi thì khởi động lại máy rồi bấm Thử lại.",
                ),
            ))
        }

        // "Unknown admin" / "not installed" — gói/component admin chưa tìm thấy.
        if (has(out, "unknown admin|not installed|no such admin|bad admin")) {
            return DpmOutcome(ok = false, problem = Problem(
                code = "not-installed",
                title = "Android không nhận ra Petoo là app quản trị",
                steps = listOf(
                    "Khởi động lại máy rồi mở Petoo và thử lại. Nếu vẫn lỗi, chụp lại lỗi bên dưới gửi Petoo.",
                ),
            ))
        }

        // Cấm / SecurityException từ chối quyền MANAGE_DEVICE_ADMINS — chặn riêng hãng.
        if (has(out, "MANAGE_DEVICE_ADMINS|SecurityException|Permission denial|not allowed to")) {
            return DpmOutcome(ok = false, problem = Problem(
                code = "permission",
                title = "Máy của bé chặn lệnh đặt chủ máy",
                steps = listOf(
                    "Xiaomi / Redmi / POCO: vào Tuỳ chọn nhà phát triển, bật thêm \"Gỡ lỗi USB (Cài đặt bảo mật)\". Máy bắt đăng nhập tài khoản Mi thì đăng nhập để bật, rồi đăng xuất tài khoản Mi trước khi thử lại.",
                    "OPPO / realme / vivo: tắt \"Giám sát quyền\" (Disable permission monitoring) trong Tuỳ chọn nhà phát triển nếu có.",
                    "Máy khác: chụp lại lỗi bên dưới gửi Petoo để được giúp.",
                ),
            ))
        }

        // Không phân loại được: gợi ý chung.
        return DpmOutcome(ok = false, problem = Problem(
            code = "unknown",
            title = "Máy của bé từ chối đặt Petoo làm chủ máy",
            steps = listOf(
                "Thường là do còn tài khoản hoặc người dùng phụ. Bấm Kiểm tra lại để xem.",
                "Nếu vẫn không được, khôi phục cài đặt gốc rồi làm lại, hoặc chụp lại lỗi bên dưới gửi Petoo.",
            ),
        ))
    }

    // --- dpmShouldRetry ---

    /**
     * `true` khi lỗi `dpm` cho thấy app quản trị cũ còn sót hoặc đang bị gỡ
     * ("was already an admin" / "Not active admin" / "being removed"), nên thử lại.
     */
    fun dpmShouldRetry(output: String?): Boolean =
        has(output ?: "", "was already an admin|Not active admin|being removed")
}
