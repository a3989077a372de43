/*
 * Coordinates a shop's writers: it fetches the writer list, the dish menu and firmware info from
 * the server through Rx chains, scans over BLE for matching writers, pushes menu packets or a
 * packed firmware file to each, then reports results back. Server lists fill writerMap. Each
 * writer's bleStatus there is reset before every scan, set through updateWriterStatus during
 * transfers, and read afterwards to build reports. The sync methods refuse to start until the menu
 * has been fetched (isMenuReady) or the firmware is on disk (isFirmwareReady, reached via
 * checkRomUpdate). Most Rx work goes into one CompositeDisposable, which destroy disposes.
 */
package com.lorrara.writercontroller.admin

import android.app.DownloadManager
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.IntentFilter
import android.net.Uri
import android.util.Log
import androidx.annotation.VisibleForTesting
import androidx.core.content.ContextCompat
import com.lorrara.common.BleAdvertiser
import com.lorrara.common.BleManager
import com.lorrara.common.ByteUtils
import com.lorrara.common.CheckSumCalculator
import com.lorrara.writercontroller.api.Api
import com.lorrara.writercontroller.api.BindWriterRequest
import com.lorrara.writercontroller.api.Device
import com.lorrara.writercontroller.api.RomInfoResponse
import com.lorrara.writercontroller.api.RomUpdateRequest
import com.lorrara.writercontroller.api.STATUS_DISCONNECTED
import com.lorrara.writercontroller.api.STATUS_ERROR
import com.lorrara.writercontroller.api.STATUS_FAILED
import com.lorrara.writercontroller.api.STATUS_NORMAL
import com.lorrara.writercontroller.api.STATUS_SUCCESS
import com.lorrara.writercontroller.api.Shop
import com.lorrara.writercontroller.api.StatusRequest
import com.lorrara.writercontroller.api.UpdateHardwareVersionRequest
import com.lorrara.writercontroller.api.UpdateStatus
import com.lorrara.writercontroller.common.FileUtils
import com.lorrara.writercontroller.common.PrefHelper
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.runBlocking
import org.koin.standalone.KoinComponent
import org.koin.standalone.get
import org.koin.standalone.inject
import timber.log.Timber

/**
 * Gets Api, the disposable container, Context and PrefHelper through Koin, so those must be
 * registered before any method here runs.
 */
class WriterPresenter : KoinComponent {
    private val api: Api by inject()
    private val compositeDisposable: CompositeDisposable by inject()
    /**
     * Set on every checkRomUpdate call and invoked by update once an already-downloaded file
     * matches, so update must not run before checkRomUpdate has assigned it.
     */
    lateinit var romUpdateCallback: (Long) -> Unit

    public var isMenuReady = false
    public var isFirmwareReady = false

    /**
     * Byte packets sent as-is by trySyncMenu; rebuilt from scratch on each successful
     * queryDishMenu.
     */
    private val menu = ArrayList<ByteArray>()
    private val intentFilter: IntentFilter = IntentFilter()
    private val bleAdvertiser = BleAdvertiser()

    /**
     * Kept outside compositeDisposable, so destroy does not stop a scan that is still running;
     * scanDevices disposes the previous one itself.
     */
    internal var scannerSubscription: Disposable? = null
    /**
     * Keyed by the server's device.uuid, while scans look writers up with makeUuid, so a writer is
     * found only if its server uuid has that same form.
     */
    public val writerMap = HashMap<String, Device>()

    private var romVersionName = ""
    public var hasNewFirmware = false
    /**
     * Stays -1 until checkRomUpdate sees a newer server version; it is the version sent with
     * successful rom reports.
     */
    internal var romVersionCode: Long = -1

    private val downloadFinishReceiver = DownloadFinishReceiver(this)
    private var isReceiverRegistered = false

    companion object {
        private val WRITER_TYPE_V1 = "cardWriter"
        private val WRITER_TYPE_V2 = "cardWriterV2"

        private val WRITER_V1 = "v1"
        private val WRITER_V2 = "v2"

        private val UNBIND_SUFFIX_V1 = ""
        private val UNBIND_SUFFIX_V2 = "V2"

        private val TAG = "WriterPresenter"
        private val SSID = "Espressif"

        /**
         * getDeviceUuid takes characters 24 up to 48; because the minimum length equals the end
         * index, the substring never runs past the string.
         */
        private val BLE_UUID_START = 24
        private val BLE_UUID_END = 48
        private val BLE_UUID_MIN_LENGTH = 48
        private val BLE_MAC_START = 6
        private val BLE_MAC_END = 23
        private val BLE_RETRY_TIMES = 1
        private val BLE_SCAN_TIME = 5000L

        private val PACKET_SIZE = 200

        private val FILE_START = byteArrayOf(0x10, 0x10, 0x00, 0x24)
        private val FILE_BODY = byteArrayOf(0x10, 0x11)
        private val FILE_END = byteArrayOf(0x10, 0x12, 0x00, 0x00)
        /**
         * Built once: the fixed end bytes followed by their checksum over all 4 of them, so every
         * packed file gets the same footer.
         */
        private val FILE_FOOTER = FILE_END + CheckSumCalculator.checksum(FILE_END, 0, 4)
    }

    init {
        // Only download-complete broadcasts reach downloadFinishReceiver once checkRomUpdate
        // registers it.
        intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
    }

    @VisibleForTesting
    fun prepareQueryWriterObservable(shop: Shop):
            Observable<List<Device>> {
        // Any hardware version other than the two known ones, null included, is queried as the
        // first writer type.
        val type = when (shop.cardWriterInfo.hardwareVersion) {
            WRITER_V1 -> WRITER_TYPE_V1
            WRITER_V2 -> WRITER_TYPE_V2
            else -> WRITER_TYPE_V1
        }
        // The zip with range(1, 4) allows three resubscriptions: errors 1 to 3 pass their count on
        // and trigger a retry, and the 4th error is rethrown to the subscriber. The same pattern
        // recurs in the other prepare methods.
        return api.queryWriters(shop.id, type).map(WriterListResultMapper).retryWhen { throwable ->
            throwable.zipWith(Observable.range(1, 4)) { e, retryCount ->
                if (retryCount > 3) {
                    throw e
                }
                return@zipWith retryCount
            }
        }
    }

    fun queryWriters(controller: WriterListController, shop: Shop) {
        compositeDisposable.add(prepareQueryWriterObservable(shop)
                .map {
                    // Rebuilt inside the io-thread map step, so the map holds exactly the latest
                    // list; a later device with the same uuid replaces an earlier one.
                    writerMap.clear()
                    for (device in it) {
                        writerMap.put(device.uuid, device)
                    }
                    return@map it
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe({
                    // An empty but successful list is reported as an error text, not as an empty
                    // refresh.
                    if (it.isNotEmpty()) {
                        controller.refreshWriters(it)
                    } else {
                        controller.refreshError("暂无关联终端")
                    }
                }) {
                    controller.refreshError(it.message)
                })
    }

    @VisibleForTesting
    fun prepareQueryDishMenuObservable(shopId: Int): Observable<List<String>> {
        return api.queryDishMenu(shopId).map(DishMenuResultMapper).retryWhen { throwable ->
            throwable.zipWith(Observable.range(1, 4)) { e, retryCount ->
                if (retryCount > 3) {
                    throw e
                }
                return@zipWith retryCount
            }
        }
    }

    fun queryDishMenu(shopId: Int) {
        compositeDisposable.add(prepareQueryDishMenuObservable(shopId)
                .map {
                    menu.clear()
                    // Each server string becomes one packet via ByteUtils, in server order, which
                    // is the order trySyncMenu sends them.
                    for (packet in it) {
                        Timber.i(packet)
                        menu.add(ByteUtils.getBytesFromString(packet))
                    }
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe({
                    // Only a non-empty menu counts as ready; any failure after the retries clears
                    // the flag.
                    isMenuReady = menu.isNotEmpty()
                }) {
                    Timber.i(it)
                    isMenuReady = false
                })
    }

    @VisibleForTesting
    fun prepareReportObservable(list: List<UpdateStatus>): Observable<Boolean> {
        return api.reportStatus(StatusRequest(list.toMutableList())).map(ReportResultMapper).retryWhen { throwable ->
            throwable.zipWith(Observable.range(1, 4)) { e, retryCount ->
                if (retryCount > 3) {
                    throw e
                }
                return@zipWith retryCount
            }
        }
    }

    @VisibleForTesting
    fun prepareReportRomInfoObservable(list: List<String>,
                                       version: Long): Observable<Boolean> {
        return api.reportRomInfo(RomUpdateRequest(list, version)).map(RomInfoResultMapper).retryWhen { throwable ->
            throwable.zipWith(Observable.range(1, 4)) { e, retryCount ->
                if (retryCount > 3) {
                    throw e
                }
                return@zipWith retryCount
            }
        }
    }

    @VisibleForTesting
    fun createBindObservable(shopId: Int, code: String): Observable<Boolean> {
        // No retry here, unlike the query and report chains; a failed bind surfaces at once.
        return api.bindWriter(shopId,
                BindWriterRequest(code)).map(BindResultMapper)
    }

    @VisibleForTesting
    fun createUnBindObservable(shop: Shop, code: String): Observable<Boolean> {
        // Uses the same fallback as the writer query: unknown versions unbind with the first
        // suffix.
        val suffix = when (shop.cardWriterInfo.hardwareVersion) {
            WRITER_V1 -> UNBIND_SUFFIX_V1
            WRITER_V2 -> UNBIND_SUFFIX_V2
            else -> UNBIND_SUFFIX_V1
        }

        return api.unbind(shop.id, BindWriterRequest(code), suffix).map(UnbindResultMapper)
    }

    fun unbind(controller: WriterListController? = null,
               shop: Shop,
               code: String) {
        // The controller is optional; when it is null the result is simply dropped.
        compositeDisposable.add(createUnBindObservable(shop, code)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe({
                    controller?.onUnBindSuccess()
                }) {
                    controller?.refreshError(it.message)
                })
    }

    private fun reportRomInfo(list: List<String>, version: Long) {
        // Fire-and-forget: the result is only logged and there is no main-thread hop.
        compositeDisposable.add(prepareReportRomInfoObservable(list, version)
                .subscribeOn(Schedulers.io())
                .subscribe({
                    Timber.d("Report rom version success!")
                }) {
                    Timber.e(it)
                })
    }

    private fun reportStatus(list: List<UpdateStatus>) {
        compositeDisposable.add(prepareReportObservable(list)
                .subscribeOn(Schedulers.io())
                .subscribe({
                    Timber.d("Report sync status success")
                }) {
                    Timber.e(it)
                })
    }

    fun destroy() {
        // A disposed CompositeDisposable also disposes anything added later, so Rx calls made
        // after destroy do nothing.
        compositeDisposable.dispose()

        if (isReceiverRegistered) {
            get<Context>().unregisterReceiver(downloadFinishReceiver)
        }
    }

    @Synchronized
    private fun scanDevices(deviceFilter: (ScanResult, List<ScanResult>) -> Boolean,
                            runner: (List<ScanResult>) -> Unit) {
        // Only one scan at a time: a new request cancels the previous subscription, and
        // @Synchronized keeps two callers from swapping it concurrently.
        scannerSubscription?.dispose()
        scannerSubscription = Observable.create<List<ScanResult>> {
            // scan blocks for the whole scan window, so the emission and the runner that follows
            // both run on a computation thread.
            it.onNext(scan(deviceFilter))
        }
                .map(runner)
                .subscribeOn(Schedulers.computation())
                .subscribe({
                    Timber.i("Scan completed")
                }) {
                    Timber.i(it)
                }
    }

    private fun scan(deviceFilter: (ScanResult, List<ScanResult>) -> Boolean): List<ScanResult> {
        // Statuses are cleared before the scan starts, so results from an earlier sync never
        // affect this one's filter or report.
        resetWriterStatus()
        val devices = ArrayList<ScanResult>()
        // The filter gets each result together with the list collected so far; the filters passed
        // here use that list to drop repeats.
        BleManager.scan(SSID, ScanResultCollector(deviceFilter, devices))
        // The scan window is fixed: the thread sleeps 5000 ms and then stops scanning, whether or
        // not any device was found.
        Thread.sleep(BLE_SCAN_TIME)
        BleManager.stopScan()
        return devices
    }

    fun startSyncMenu(inProgress: (Int, Int) -> Unit,
                      onFinished: (Int, Int) -> Unit,
                      onError: (String) -> Unit) {
        // Guards against sending an empty or stale menu; nothing is scanned when the check fails.
        if (!isMenuReady) {
            onError("菜单还未下载成功")
            return
        }

        scanDevices({ result, list ->
            return@scanDevices checkNeedUpdate(list, result)
        }, {
            Timber.i("found ${it.size} devices")
            // The runner is the Rx map step, and transferInQueue blocks until every device found
            // has been handled.
            transferInQueue(it, SyncMenuRunner(this), inProgress, onFinished)
        })
    }

    fun startSyncRom(inProgress: (Int, Int) -> Unit,
                     onFinished: (Int, Int) -> Unit,
                     onError: (String) -> Unit) {
        if (!isFirmwareReady) {
            onError("固件还未下载成功")
            return
        }

        scanDevices({ result, list ->
            return@scanDevices checkNeedUpdate(list, result)
        }, {
            Timber.i("found ${it.size} devices")
            // Because transferInQueue blocks, the writer statuses read below are already the ones
            // left after every transfer.
            transferInQueue(it, SyncRomRunner(this), inProgress, onFinished)

            val successList = ArrayList<String>()
            val statusList = ArrayList<UpdateStatus>()

            // map is used only for its side effects. Devices whose uuid is not in writerMap are
            // skipped, and statuses other than success or error are not reported.
            it.map {
                val uuid = makeUuid(it)
                writerMap[uuid]?.also {
                    // bleStatus 2: synced, 3: failed
                    when (it.bleStatus) {
                        STATUS_SUCCESS -> {
                            successList.add(uuid)
                            // A successful writer is reported twice: its uuid joins the
                            // rom-version report, and its status entry is marked normal.
                            statusList.add(UpdateStatus(uuid, it.romVersion, STATUS_NORMAL))
                        }
                        STATUS_ERROR -> {
                            statusList.add(UpdateStatus(uuid, it.romVersion, STATUS_FAILED))
                        }
                    }
                }
            }

            // Each report is skipped when its list is empty, so a scan that finds nothing makes no
            // server calls.
            if (successList.isNotEmpty()) reportRomInfo(successList, romVersionCode)
            if (statusList.isNotEmpty()) reportStatus(statusList)
        })
    }

    fun bind(shop: Shop,
             code: String,
             onSuccess: () -> Unit,
             onError: (String) -> Unit) {
        compositeDisposable.add(
                createBindObservable(shop.id, code).map(BindSuccessHandler(this, code, {
                        // Codes shorter than the suffix length save no name, but onSuccess still
                        // runs.
                        if (code.length >= Constant.WRITER_ID_SUFFIX_LENGTH) {
                            // Takes the last WRITER_ID_SUFFIX_LENGTH characters; if that length
                            // were 4, code "AB123456" would give "3456" and a name like "<shop
                            // name> <prefix>3456".
                            val suffix = code.substring(code.length -
                                    Constant.WRITER_ID_SUFFIX_LENGTH, code.length)
                            val name = if (shop.cardWriterInfo.hardwareVersion == WRITER_V2) {
                                "${shop.name} ${Constant.WRITER_NAME_PREFIX_V2}$suffix"
                            } else {
                                "${shop.name} ${Constant.WRITER_NAME_PREFIX}$suffix"
                            }

                            // The name is stored under the trimmed code, while the suffix comes
                            // from the code as given.
                            get<PrefHelper>()
                                    .saveWriterName(code.trim(), name)
                        }
                        onSuccess()
                    }, onError, shop)).subscribeOn(Schedulers.io())
                        .subscribe(BindDoneConsumer, BindFailureConsumer(onError)))
    }

    internal fun startInitWriter(code: String,
                                 onSuccess: () -> Unit,
                                 onError: (String) -> Unit) {
        // Accepts only the device whose BLE name is "dm" plus characters 24 to 48 of the code; a
        // code shorter than 48 gives just "dm".
        scanDevices({ result, devices ->
            return@scanDevices isValidDevice(devices, result,
                    getBleNameFromCode(code))
        }, InitWriterRunner(this, onSuccess, onError))

    }

    private fun isValidDevice(devices: List<ScanResult>, res: ScanResult,
                              code: String): Boolean =
            res.device.name == code && isNotDuplicated(devices, res)


    private fun checkNeedUpdate(devices: List<ScanResult>,
                                result: ScanResult): Boolean {
        // A device without a name is dropped here first, since makeUuid would fail on a null name.
        if (result.device == null || result.device.name == null) {
            return false
        }

        val writer = writerMap[makeUuid(result)] ?: return false
        // Only writers this shop knows about count, and only if not yet marked successful; a
        // repeated sighting of one device is ignored.
        return writer.bleStatus != STATUS_SUCCESS &&
                isNotDuplicated(devices, result)
    }

    private fun resetWriterStatus() {
        // every writer goes back to 0, so a new sync also reaches those an earlier one updated
        writerMap.values.forEach {
            it.bleStatus = STATUS_DISCONNECTED
        }
    }

    internal fun updateWriterStatus(scanResult: ScanResult, status: Int) {
        // Results for devices not in writerMap are ignored.
        writerMap[makeUuid(scanResult)]?.let {
            it.bleStatus = status
        }
    }

    internal fun transferInQueue(deviceList: List<ScanResult>,
                                 runner: suspend (ScanResult) -> Boolean,
                                 inProgress: (Int, Int) -> Unit,
                                 onFinished: (Int, Int) -> Unit) {
        // blocks the calling thread until every device has been handled
        runBlocking {
            // The task is invoked directly with the runBlocking scope, so its coroutines are
            // children of this blocking call.
            TransferInQueueTask(this@WriterPresenter, deviceList, onFinished, inProgress, runner)(this)
        }
    }

    internal suspend fun trySyncRom(scanResult: ScanResult): Boolean {
        val context = get<Context>()
        // The connection uuid is the device name without its first two characters, and
        // BLE_RETRY_TIMES allows one retry.
        val bleConnection = BleConnection(context, scanResult,
                getUuidFromName(scanResult.device.name), BLE_RETRY_TIMES)
        try {
            val result = AtomicReference<Boolean?>()
            // The callback writes the outcome into result; await suspends until the connection
            // finishes, so the value is read only after that.
            bleConnection.readInfo(SyncRomCallback(this, result, bleConnection))
            bleConnection.await()
            // Counts as success only when the callback stored true; a null (never set), false, or
            // any thrown error all give false.
            return result.get() == true
        } catch (e: Throwable) {
            return false
        }
    }

    internal suspend fun trySyncMenu(scanResult: ScanResult): Boolean {
        val context = get<Context>()
        val bleConnection = BleConnection(context, scanResult,
                getUuidFromName(scanResult.device.name), BLE_RETRY_TIMES)
        try {
            val result = AtomicReference<Boolean?>()
            // Sends the whole menu list from queryDishMenu; success is judged the same way as in
            // trySyncRom.
            bleConnection.sendData(menu, SyncMenuCallback(result, bleConnection))
            bleConnection.await()
            return result.get() == true
        } catch (e: Throwable) {
            Timber.i("sync menu error ${e.message}")
            return false
        }
    }

    internal suspend fun tryInitWriter(scanResult: ScanResult): Boolean {
        val context = get<Context>()
        val bleConnection = BleConnection(context, scanResult,
                getUuidFromName(scanResult.device.name), BLE_RETRY_TIMES)
        try {
            val result = AtomicReference<Boolean?>()
            // Same success rule as the sync methods: only a stored true counts.
            bleConnection.initWriter(InitWriterCallback(result, bleConnection))
            bleConnection.await()
            return result.get() == true
        } catch (e: Throwable) {
            Timber.i("init writer error ${e.message}")
            return false
        }
    }

    fun checkRomUpdate(shop: Shop, callback: (Long) -> Unit) {
        // The callback is stored even when the shop has no writers, and in that case neither the
        // receiver nor the request is set up.
        romUpdateCallback = callback
        if (shop.cardWriterInfo.count <= 0) {
            return
        }

        // Registered before the request so a completion broadcast is not missed; destroy relies on
        // isReceiverRegistered to unregister it.
        get<Context>().registerReceiver(downloadFinishReceiver, intentFilter)
        isReceiverRegistered = true

        compositeDisposable.add(api.checkRomUpdate()
                .map {
                    val currentVersion = shop.cardWriterInfo.latestROMVersion
                    // Only a strictly higher server code counts as an update; an equal one leaves
                    // hasNewFirmware and romVersionCode untouched.
                    if (it.latestVersionCode > currentVersion) {
                        Timber.d("found update")
                        hasNewFirmware = true
                        romVersionName = it.latestVersion
                        romVersionCode = it.latestVersionCode
                        update(it)
                    }
                }
                .retryWhen { throwable ->
                    throwable.zipWith(Observable.range(1, 4)) { e, retryCount ->
                        if (retryCount > 3) {
                            throw e
                        }
                        return@zipWith retryCount
                    }
                }
                .subscribe({
                }) {

                })
    }

    private fun fileVersionName(filePath: String): String {
        // For "rom-1.2.0-x.bin" the parts are "rom", "1.2.0" and "x.bin", so "1.2.0" is returned;
        // "rom-1.2.0.bin" has only two parts and gives "".
        val fileName = filePath.split("-")
        return if (fileName.size > 2) {
            fileName[1]
        } else {
            ""
        }
    }

    private fun update(info: RomInfoResponse) {
        val prefHelper = get<PrefHelper>()
        // A matching stored version is reused only if the file still exists and its name carries
        // the same version text; otherwise the stored download is forgotten and fetched again.
        if (prefHelper.downloadVersion == info.latestVersionCode) {
            val currentFile = prefHelper.downloadFile
            if (currentFile.length > 0 && File(currentFile).exists()
                    && fileVersionName(currentFile) == info.latestVersion) {
                Timber.d("Already downloaded $currentFile")
                isFirmwareReady = true
                // The file is already there, so the firmware is ready at once and the callback
                // fires without a new download.
                romUpdateCallback(romVersionCode)
                return
            } else {
                prefHelper.downloadId = 0
                prefHelper.downloadVersion = 0
                prefHelper.downloadFile = ""
            }
        }

        // Downloads are allowed on Wi-Fi or mobile and shown in the system downloads UI.
        val request = DownloadManager.Request(Uri.parse(info.url))
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or
                DownloadManager.Request.NETWORK_MOBILE)
        request.setVisibleInDownloadsUi(true)
        // The file is saved under the public external "/lorrara" folder, using the name FileUtils
        // derives from the URL.
        request.setDestinationInExternalPublicDir("/lorrara",
                FileUtils.getFileName(get(), Uri.parse(info.url)))
        val manager = ContextCompat.getSystemService<DownloadManager>(get(),
                DownloadManager::class.java)
        // If no DownloadManager is available nothing is enqueued, and the stored id and version
        // stay as they were.
        manager?.let {
            val id = it.enqueue(request)
            prefHelper.downloadId = id
            prefHelper.downloadVersion = info.latestVersionCode
        }
    }

    /**
     * Produces one header entry, one entry per chunk of up to 200 bytes, then the footer. A
     * 450-byte file yields 200, 200 and 50 byte bodies, five entries in all.
     */
    internal fun prepareFilePack(): ArrayList<ByteArray> {
        val prefHelper = get<PrefHelper>()
        val data = ArrayList<ByteArray>()

        Timber.i(prefHelper.downloadFile)
        val file = File(prefHelper.downloadFile)
        try {
            FileInputStream(file).use {
                packHeader(data, file)
                val array = ByteArray(PACKET_SIZE)
                var length = 0
                // read returns -1 at end of file; any shorter read is copied to its exact size so
                // stale bytes from the reused buffer are not sent.
                while (it.read(array).also { read -> length = read } != -1) {
                    if (length < PACKET_SIZE) {
                        packBody(data, array.copyOf(length))
                    } else {
                        // Passing the shared buffer is fine because packBody's + builds a new
                        // array each time.
                        packBody(data, array)
                    }
                }
                packFooter(data)
            }
        } catch (e: IOException) {
            Timber.i("pack data error $e")
        }

        return data
    }

    fun advertiseInfo(applicationContext: Context, ssid: String, pwd: String, id: Int?) {
        val prefHelper = get<PrefHelper>()
        // The access token is read from PrefHelper and advertised along with the given credentials
        // and the id as text.
        bleAdvertiser.advertiseInfo(applicationContext, ssid, pwd, id.toString(),
                prefHelper.accessToken)
    }

    fun stopAdvertise() {
        bleAdvertiser.stopAdvertise()
    }

    fun isAdvertising() = bleAdvertiser.isAdvertising()


    @VisibleForTesting
    fun prepareDmHardwareVersionObservable(shopId: Int, version: String): Observable<Boolean> {
        return api.updateDmHardwareVersion(UpdateHardwareVersionRequest(shopId, version))
                .map(DmHardwareVersionResultMapper)
    }

    fun updateDmHardwareVersion(shop: Shop, controller: WriterListController) {
        // A null hardware version sends nothing. Otherwise the request asks for the other version:
        // the second one becomes the first, and anything else becomes the second.
        shop.cardWriterInfo.hardwareVersion?.let {
            compositeDisposable.add(prepareDmHardwareVersionObservable(shop.id,
                    if (it == WRITER_V2) WRITER_V1 else WRITER_V2)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        Log.i(TAG, "updateDmHardwareVersion succeed")
                        controller.changeDmHardwareVersion()
                    }, {
                        controller.refreshError(it.message)
                    }))
        }

    }

    /**
     * Drops the name's first two characters: address "aa:bb" with name "dm1234" gives
     * "lorraraaa:bb1234". Names shorter than two characters make substring throw.
     */
    private fun makeUuid(address: String, name: String): String =
            "lorrara" + address + name.substring(2, name.length)

    private fun makeUuid(result: ScanResult): String =
            makeUuid(result.device.address.toLowerCase(),
                    result.device.name)


    private fun getUuidFromName(name: String): String =
            name.substring(2, name.length)

    private fun getDeviceUuid(uuid: String): String =
            if (uuid.length < BLE_UUID_MIN_LENGTH) {
                ""
            } else {
                uuid.substring(BLE_UUID_START, BLE_UUID_END)
            }

    private fun getBleNameFromCode(code: String): String {
        return "dm" + getDeviceUuid(code)
    }

    private fun isNotDuplicated(devices: List<ScanResult>,
                                data: ScanResult): Boolean {
        for (device in devices) {
            // Compares the device object and its name against everything collected so far; any
            // match means the result is a repeat.
            if (device.device == data.device && device.device.name == data.device.name) {
                return false
            }
        }
        return true
    }


    // --------- BEGIN: Packer
    private fun packHeader(list: ArrayList<ByteArray>, file: File): Unit {
        // Header: the start bytes, the file's MD5 as lower-case text bytes, and the file length as
        // four bytes from ByteUtils, followed by a checksum over all of these.
        var header = FILE_START + CheckSumCalculator.checkMd5(file).toLowerCase().toByteArray() +
                ByteUtils.getLongFourBytesInverse(file.length())
        header += CheckSumCalculator.checksum(header, 0, header.size)

        list.add(header)
    }

    private fun packBody(list: ArrayList<ByteArray>, data: ByteArray): Unit {
        // Body: the marker bytes, the two-byte data length and the data, then a checksum over that
        // whole prefix and data.
        var body = FILE_BODY + getTwoBytes(data.size) + data
        body += CheckSumCalculator.checksum(body, 0, body.size)
        list.add(body)
    }

    private fun packFooter(list: ArrayList<ByteArray>): Unit {
        list.add(FILE_FOOTER)
    }

    /**
     * Two bytes, high byte first: 200 gives 0x00 0xC8 and 300 gives 0x01 0x2C; bits above 16 are
     * lost, which cannot happen with 200-byte chunks.
     */
    private fun getTwoBytes(size: Int): ByteArray =
            ByteArray(2, init = {
                if (it == 0) {
                    ((size shr 8) and 0xff).toByte()
                } else {
                    (size and 0xff).toByte()
                }
            })

    // --------- END: Packer

}
