/*
 * Bridges a Flutter method channel named "report_plugin" to the DataAgent tracking calls.
 * onAttachedToEngine creates the channel and keeps the engine binding, the activity callbacks
 * track the current activity, and onMethodCall sends each method name to a helper and answers with
 * a string. initReportSDK needs an attached activity, because SDK initialization and the region
 * callback both use it. Regions that the SDK reports back are saved through ReportPreferences.
 */
package reportplugin

import android.app.Activity
import android.util.Log

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

import org.json.JSONException
import org.json.JSONObject

import app.tracking.DataAgent

import callback.EventCallback
import callback.InitCallback

class ReportPlugin: FlutterPlugin, MethodCallHandler, ActivityAware {
  // 绑定当前活动
  private var activity: Activity? = null
  /**
   * Engine binding, held from onAttachedToEngine until onDetachedFromEngine; initSdk checks it
   * before registering super properties.
   */
  private var binding: FlutterPlugin.FlutterPluginBinding? = null
  /**
   * Set in onAttachedToEngine, and onDetachedFromEngine reads it, so the attach must come first or
   * lateinit throws.
   */
  private lateinit var channel : MethodChannel

  private fun initSdk(accountId:String){
    //配置测试设备标识
    val arrDeviceId = ArrayList<String>()
    arrDeviceId.add("YOUR_TEST_DEVICE_ID") //自己设备的ID或者清除掉sp后获得的随机生成的deviceID
    // Test devices are set even when no activity is attached and the rest of initialization is
    // skipped.
    DataAgent.setTestDevices(arrDeviceId);
    //初始化SDK
    activity?.let {
      // Init, logging, the event callback and super properties are configured only while an
      // activity is present; with none, initSdk does nothing more.
      DataAgent.init(it, InitListener())

      //设置是否输出日志
      DataAgent.setLogEnabled(false)

      // 注册事件回调
      DataAgent.setEventCallback(RegionListener(it))

      try {
        // Super properties are registered only while the engine binding is held; the account id is
        // passed on unchanged.
        binding?.applicationContext?.let {
          val obj = JSONObject()
          obj.put("account_id", accountId)
          // 注册公共参数
          DataAgent.setSuperProperties(obj)
        }
      }catch (e:JSONException) {
        e.printStackTrace()
      }

    }
  }

  /**
   * Keeps the activity from initialization as the preferences context and saves each reported
   * region under "region"; errors are dropped.
   */
  class RegionListener constructor(private val activity: Activity) : EventCallback {
    override fun onRegion(region: String) {
      ReportPreferences.saveValue(activity,"region", region)
    }

    override fun onError(error: String) {
    }
  }

  class InitListener : InitCallback {
    override fun onError(error: String?) {
      Log.d("",">>> MyMainActivity_onInitFailed $error")
    }

    override fun onInitialized() {
      Log.d("",">>> MyMainActivity_onInitSuccess")
    }
  }


  /**
   * Copies each top-level key of the JSON string into the map, then tracks it; for example
   * {"level":3} tracks eventName with level mapped to 3. Malformed JSON or any exception from
   * tracking returns false.
   */
  private fun reportEvent(eventName: String, map: String) : Boolean {
    var ret =false
    try {
      val params: MutableMap<String, Any> = mutableMapOf()
      val jsonObject = JSONObject(map)
      val it = jsonObject.keys()
      while (it.hasNext()) {//遍历JSONObject
        val key = it.next()
        val value = jsonObject[key]
        params[key] = value
      }

      DataAgent.trackEvent(eventName,params)
      ret = true
    }catch (e: Exception){
      e.printStackTrace()
    }
    return ret
  }

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "report_plugin")
    channel.setMethodCallHandler(this)
    binding = flutterPluginBinding
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
    this.binding = null
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    when (call.method) {
      "getPlatformVersion" -> {
        result.success("Android ${android.os.Build.VERSION.RELEASE}")
      }
      "initReportSDK" -> {
        // A null argument becomes the string "null" as the account id, and the answer is "success"
        // even when initSdk skipped setup.
        initSdk(call.arguments.toString())
        result.success("success")
      }
      "reportEvent" -> {
        val arg = call.arguments
        // Expects a list holding the event name, then a JSON parameter string. Any other argument
        // shape, or a parameter string that reportEvent fails on, answers "fail".
        if (arg is java.util.ArrayList<*> && arg.size > 1) {
          result.success(if (reportEvent(arg[0].toString(), arg[1].toString())) "success" else "fail")
        }else{
          result.success("fail")
        }
      }
      "reportUserProperty" -> {
        // This branch and the next two pass the argument on as a string and answer "success"
        // without checking the outcome.
        setUserProperty(call.arguments.toString())
        result.success("success")
      }
      "reportUserPropertyOnce" -> {
        setUserPropertyOnce(call.arguments.toString())
        result.success("success")
      }
      "reportTrackAdd" -> {
        trackAdd(call.arguments.toString())
        result.success("success")
      }
      else -> {
        result.notImplemented()
      }
    }
  }

  private fun trackAdd(jsonStr:String){
    DataAgent.userAdd(jsonStr)
  }

  private fun setUserProperty(jsonStr:String){
    DataAgent.userSet(jsonStr)
  }

  private fun setUserPropertyOnce(jsonStr:String){
    DataAgent.userSetOnce(jsonStr)
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    activity = binding.activity
  }

  /**
   * Clearing it here means initSdk skips setup until onReattachedToActivityForConfigChanges
   * restores the activity.
   */
  override fun onDetachedFromActivityForConfigChanges() {
    activity = null
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    activity = binding.activity
  }

  override fun onDetachedFromActivity() {
    activity = null
  }
}
