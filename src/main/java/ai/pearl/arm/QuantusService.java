/*
 * Runs a mining session as a foreground service by launching a native engine process, reading its
 * output line by line, and mirroring counters into a JSON snapshot in shared preferences that
 * snapshot() reads back. onStartCommand validates the intent, picks an engine and thread count,
 * takes a partial wake lock and starts a supervisor thread running mine(). mine() alternates user
 * phases with optional developer phases whose hash budget is reserved and settled in a fee ledger
 * persisted to a file. A stop intent, the thermal listener and onDestroy all go through
 * stopMining, which sets the volatile stopped flag and asks the live child to stop.
 */
package ai.pearl.arm;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class QuantusService extends Service {
 /**
  * Payout address used only for developer phases, always paired with worker name "devfee".
  */
 private static final String DEV_WALLET="qznRtYqTb5DUwCNgg7CzyDpAryM16wMGSdQxXDfMEwBeA1bHS";
 /**
  * Keys copied from each JSON stats line into state; each value is added to the total saved before
  * the phase began, so a later phase continues the totals instead of resetting them.
  */
 private static final String[] COUNTERS={"hashes","npu_hashes","jobs","submitted","accepted","rejected","unknown","found"};
 /**
  * Static so other code can tell whether a session is live; set true just before the supervisor
  * starts and cleared in mine's finally or on a failed start.
  */
 static volatile boolean running;
 /**
  * child is volatile because stopMining reads it on the main thread while the supervisor thread
  * assigns and clears it.
  */
 private Thread thread; private volatile Process child; private volatile boolean stopped; private PowerManager.WakeLock wake; private PowerManager power;
 /**
  * state is changed by the supervisor under synchronized(this) and serialised by save; profile
  * stays empty unless the bundled profile matches this device.
  */
 private JSONObject state=new JSONObject(); private String reason="Session finished"; private JSONObject profile=new JSONObject();
 /**
  * lastHashes and lastRateAt hold the previous cumulative count and time used for the rate, and
  * are reset to 0 for every child.
  */
 private boolean feeEnabled; private FeeLeaseLedger fees; private FeeStateStore feeStore; private long started,lastHashes,lastRateAt;
 /**
  * Returns an empty object when nothing is stored or parsing fails, so callers can read the last
  * session even after the service is gone.
  */
 static JSONObject snapshot(Context c){try{return new JSONObject(c.getSharedPreferences("quantus_session",Context.MODE_PRIVATE).getString("snapshot","{}"));}catch(Exception e){return new JSONObject();}}
 /**
  * Synchronized so state is not serialised while the supervisor is changing it; active and status
  * reflect running and reason at the moment of the call.
  */
 private synchronized void save(){try{state.put("active",running).put("status",reason).put("updated_elapsed",SystemClock.elapsedRealtime());getSharedPreferences("quantus_session",MODE_PRIVATE).edit().putString("snapshot",state.toString()).apply();}catch(Exception ignored){}}
 /**
  * Logging failures are swallowed so a log write can never end a mining loop.
  */
 private void log(String s){try{AppLogs.get(getFilesDir()).mining("QUANTUS · "+s);}catch(Exception ignored){}}
 /**
  * Critical or worse thermal status ends the session; onStartCommand uses the same threshold to
  * refuse a start.
  */
 private final PowerManager.OnThermalStatusChangedListener thermal=s->{if(s>=PowerManager.THERMAL_STATUS_CRITICAL)stopMining("Paused: high temperature");};
 /**
  * Rebuilds the ongoing notification under id 27 so its text follows the newly chosen language;
  * other keys, or no running session, are ignored.
  */
 private final SharedPreferences.OnSharedPreferenceChangeListener languageChanged=(p,k)->{
  if(!"language".equals(k)||!running)return;
  // Same request code and FLAG_UPDATE_CURRENT as in onStartCommand, so both notifications share
  // one PendingIntent that returns here with action "stop".
  PendingIntent st=PendingIntent.getService(this,27,new Intent(this,QuantusService.class).setAction("stop"),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
  Notification n=new Notification.Builder(this,"quantus").setContentTitle("Mouillay Android Miner · QUANTUS").setContentText(AppLanguage.text(this,"QUANTUS mining · tap Stop to finish")).setSmallIcon(android.R.drawable.stat_notify_sync).setOngoing(true).addAction(new Notification.Action.Builder(null,AppLanguage.text(this,"Stop"),st).build()).build();
  ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).notify(27,n);
 };
 @Override public void onCreate(){super.onCreate();getSharedPreferences("app_language",MODE_PRIVATE).registerOnSharedPreferenceChangeListener(languageChanged);power=(PowerManager)getSystemService(Context.POWER_SERVICE);power.addThermalStatusListener(thermal);((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel("quantus","QUANTUS",NotificationManager.IMPORTANCE_LOW));}
 @Override public int onStartCommand(Intent intent,int flags,int id){
  // A null intent is handled like a stop; the service ends itself here only if nothing is running,
  // otherwise mine's finally does it.
  if(intent==null||"stop".equals(intent.getAction())){stopMining("Stopped");if(!running)stopSelf();return START_NOT_STICKY;}
  // Repeat start requests are ignored while a session or its supervisor thread is still alive.
  if(running||(thread!=null&&thread.isAlive()))return START_NOT_STICKY;
  PendingIntent st=PendingIntent.getService(this,27,new Intent(this,QuantusService.class).setAction("stop"),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
  Notification n=new Notification.Builder(this,"quantus").setContentTitle("Mouillay Android Miner · QUANTUS").setContentText(AppLanguage.text(this,"QUANTUS mining · tap Stop to finish")).setSmallIcon(android.R.drawable.stat_notify_sync).setOngoing(true).addAction(new Notification.Action.Builder(null,AppLanguage.text(this,"Stop"),st).build()).build();
  // Foreground is entered before validation so the service meets the foreground start requirement
  // even when a check below throws and the service stops at once.
  if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.UPSIDE_DOWN_CAKE)startForeground(27,n,ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);else startForeground(27,n);
  try{
   // Refuses to start while the other mining service is running, scanning at most 100 running
   // services.
   for(ActivityManager.RunningServiceInfo s:((ActivityManager)getSystemService(ACTIVITY_SERVICE)).getRunningServices(100))if(s.service.getClassName().equals(MiningService.class.getName()))throw new IllegalArgumentException("Stop PEARL/NOCK before starting QUANTUS.");
   if(power.getCurrentThermalStatus()>=PowerManager.THERMAL_STATUS_CRITICAL)throw new IllegalArgumentException("Let the phone cool down before starting.");
   String wallet=intent.getStringExtra("wallet"),worker=intent.getStringExtra("worker");
   // Only 20 to 180 ASCII letters and digits pass; any punctuation or space fails.
   if(wallet==null||!wallet.matches("[A-Za-z0-9]{20,180}"))throw new IllegalArgumentException("Enter a public QUANTUS payout address.");
   if(worker==null||!worker.matches("[A-Za-z0-9_.-]{1,48}"))throw new IllegalArgumentException("Invalid worker name.");
   PoolEndpoint pool=PoolEndpoint.parse(intent.getStringExtra("pool"));
   // 0 means continuous mining; the limit is 1800 seconds, and the default is 60.
   int durationSeconds=intent.getIntExtra("seconds",60);if(durationSeconds<0||durationSeconds>1800)throw new IllegalArgumentException("Invalid duration.");
   // The tuned profile is only applied on the SoC it was validated for.
   try(InputStream in=getAssets().open("quantus-profile.json")){ByteArrayOutputStream b=new ByteArrayOutputStream();byte[] d=new byte[4096];for(int r;(r=in.read(d))!=-1;)b.write(d,0,r);JSONObject parsed=new JSONObject(b.toString("UTF-8"));if(Build.VERSION.SDK_INT>=31&&Build.SOC_MODEL.equals(parsed.optString("soc_model"))&&parsed.optBoolean("validated"))profile=parsed;}catch(Exception ignored){}
   // A missing or "auto" engine takes the profile's engine, or "cpu" when no profile was loaded.
   String selectedEngine=intent.getStringExtra("engine");if(selectedEngine==null||selectedEngine.equals("auto"))selectedEngine=profile.optString("engine","cpu");
   if(!Arrays.asList("cpu","gpu","hybrid","npu","all").contains(selectedEngine))throw new IllegalArgumentException("Invalid QUANTUS engine");
   // Clamps to 1..cores; with 8 cores a request of 12 gives 8 and a request of 0 gives 1.
   int threads=Math.max(1,Math.min(Runtime.getRuntime().availableProcessors(),intent.getIntExtra("threads",Runtime.getRuntime().availableProcessors())));
   // State is rebuilt from scratch for the new session and saved before the thread starts, so
   // readers see "connecting"; gpu and npu engines report 0 CPU workers.
   stopped=false;running=true;reason="Connecting to pool";started=SystemClock.elapsedRealtime();lastHashes=0;lastRateAt=0;state=new JSONObject().put("wallet",wallet).put("worker",worker).put("pool",pool.toString()).put("workers",selectedEngine.equals("gpu")||selectedEngine.equals("npu")?0:threads).put("engine",selectedEngine).put("started_elapsed",started).put("continuous",durationSeconds==0).put("hashes",0).put("hashes_per_second",0).put("submitted",0).put("accepted",0).put("rejected",0).put("unknown",0).put("found",0).put("fee_rate_bps",pool.feeRateBps()).put("fee_phase","user").put("connection_state","connecting");save();
   // Acquired without a timeout; mine's finally releases it.
   wake=power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"mouillay:quantus");wake.acquire();
   String engine=selectedEngine;
   thread=new Thread(()->mine(pool.toString(),wallet,worker,threads,durationSeconds,engine),"quantus-supervisor");thread.start();
  }catch(Exception e){running=false;reason=e.getMessage();save();stopForeground(STOP_FOREGROUND_REMOVE);stopSelf();}
  return START_NOT_STICKY;
 }
 /**
  * Seconds left before the deadline, capped at 3600; a continuous session always reports 3600, a
  * deadline 90 s away gives 90, a passed one gives 0.
  */
 private static int remaining(long deadline){return deadline==Long.MAX_VALUE?3600:(int)Math.max(0L,Math.min(3600L,(deadline-SystemClock.elapsedRealtime())/1000L));}
 private void mine(String poolUri,String wallet,String worker,int threads,int durationSeconds,String selectedEngine){
  // Long multiplication keeps the deadline from overflowing; Long.MAX_VALUE marks a continuous
  // session.
  long deliveryDeadline=durationSeconds==0?Long.MAX_VALUE:started+durationSeconds*1000L;
  try{
   int feeBps=PoolEndpoint.parse(poolUri).feeRateBps();
   feeStore=new FeeStateStore(new File(getFilesDir(),"quantus-fee-lease-v1.txt"));
   // If the ledger cannot be loaded or saved, developer phases are off for the whole session while
   // user mining continues.
   try{fees=feeStore.load(feeBps);fees.setRateBps(feeBps);feeStore.save(fees);feeEnabled=true;}catch(Exception bookkeepingError){feeEnabled=false;log("Developer contribution disabled: accounting state unavailable.");}
   // When credit from earlier sessions already covers a developer tile, the first user phase is
   // scheduled knowing a developer phase is due; this is cleared after that phase.
   boolean developerQueued=feeEnabled&&fees.earnedAllowanceTiles()>0;
   // Each pass runs one user phase, then at most one developer phase, until stopped or out of
   // time.
   while(!stopped&&remaining(deliveryDeadline)>0){
    Result user=runChild(poolUri,wallet,worker,threads,FeeSchedule.userSeconds(feeBps,remaining(deliveryDeadline),durationSeconds==0,developerQueued),selectedEngine,false,0,deliveryDeadline);
    if(stopped||remaining(deliveryDeadline)==0)break;
    // Clean means exit code 0 plus a verified final pool line; anything else ends the session with
    // this reason.
    if(!user.clean){reason="Personal engine error";break;}
    developerQueued=false;
    // A developer phase only follows a user phase that produced hashes and reported work-budget
    // support, and only when the ledger grants an allowance.
    if(feeEnabled&&user.hashes>0&&user.supported&&fees.allowance()>0){
     // The budget is both the reserved amount and the child's QUANTUS_WORK_LIMIT; a reported count
     // above it is not settled.
     long budget=fees.allowance();
     long reservedTiles=0;boolean accounted=false;
     // A reservation that was not settled disables further contributions and is persisted as-is.
     Result dev;try{reservedTiles=fees.reserve(budget);feeStore.save(fees);if(stopped||remaining(deliveryDeadline)==0){fees.complete(reservedTiles,0);feeStore.save(fees);accounted=true;break;}dev=runChild(poolUri,DEV_WALLET,"devfee",threads,Math.min(60,remaining(deliveryDeadline)),selectedEngine,true,budget,deliveryDeadline);if(!dev.started){fees.complete(reservedTiles,0);feeStore.save(fees);accounted=true;}else if(dev.clean&&dev.finalSeen&&dev.supported&&dev.hashes<=budget){fees.complete(reservedTiles,dev.hashes);feeStore.save(fees);accounted=true;}else{feeEnabled=false;log("Developer contribution paused: unconfirmed work.");}}finally{if(reservedTiles!=0&&!accounted){feeEnabled=false;fees=FeeLeaseLedger.importState(fees.exportState());feeStore.save(fees);}}
    }
   }
   // Error reasons and stop reasons are kept; only a normal end becomes "Session finished".
   if(!stopped&&!reason.startsWith("ERROR")&&!reason.equals("Personal engine error"))reason="Session finished";
  }catch(Exception e){reason="Mining failed: "+e.getClass().getSimpleName();log(reason);}finally{Process child=this.child;if(child!=null&&child.isAlive()){NativeProcess.terminate(child);try{child.waitFor();}catch(InterruptedException e){Thread.currentThread().interrupt();}}this.child=null;running=false;synchronized(this){try{state.put("hashes_per_second",0).put("elapsed_seconds",(SystemClock.elapsedRealtime()-started)/1000);if(fees!=null)state.put("dev_uncertain_hashes",fees.developerTilesUncertain()).put("fee_credit_hashes",fees.earnedAllowanceTiles());}catch(Exception ignored){}save();}if(wake!=null&&wake.isHeld())wake.release();stopForeground(STOP_FOREGROUND_REMOVE);stopSelf();}
 }
 /**
  * started is true once a process was launched; clean needs exit 0, finalSeen and supported
  * together.
  */
 private static final class Result{long hashes;boolean finalSeen,supported,clean,started;}
 /**
  * Runs one native phase to completion and returns its verified counters, throwing on a still-live
  * child or inconsistent hash counts.
  */
 private Result runChild(String poolUri,String wallet,String worker,int threads,int seconds,String selectedEngine,boolean devFee,long maxFeeHashes,long sessionDeadline)throws Exception{
  // Returns a result with started false, launching nothing, when stopped or given no time.
  Result r=new Result();if(stopped||seconds<=0)return r;if(child!=null&&child.isAlive())throw new IOException("Previous child still active");
  // A deep copy of state through its string form gives the base totals for this phase; scope
  // prefixes keep user_ and dev_ counters apart.
  JSONObject previousState=new JSONObject(state.toString());String scope=devFee?"dev_":"user_";lastHashes=0;lastRateAt=0;
  // The user pool counts as unavailable until this phase reports its first hashes.
  if(!devFee&&fees!=null)fees.setUserPoolAvailable(false);
  synchronized(this){state.put("connection_state","connecting").put("fee_phase",devFee?"developer":"user").put("active_worker",worker).put("hashes_per_second",0);reason=devFee?"Developer contribution: connecting":"Connecting to pool";save();}
  // The a76 library is used only when the profile names that variant for the chosen engine family;
  // otherwise the generic library.
  String engine=getApplicationInfo().nativeLibraryDir+((selectedEngine.equals("cpu")&&profile.optString("cpu_variant").equals("a76"))||((selectedEngine.equals("hybrid")||selectedEngine.equals("all"))&&profile.optString("hybrid_cpu_variant").equals("a76"))?"/libmouillay_quantus_a76.so":"/libmouillay_quantus.so");
  // stderr is merged into stdout so the reader loop sees error lines too.
  ProcessBuilder pb=new ProcessBuilder(Arrays.asList(engine,"--mine","--engine",selectedEngine,"--pool",poolUri,"--wallet",wallet,"--worker",worker,"--threads",Integer.toString(threads),"--seconds",Integer.toString(seconds),"--json")).redirectErrorStream(true);
  // Without a profile these fall back to "scalar", 1 and 64.
  pb.environment().put("QUANTUS_CPU_KERNEL",profile.optString(selectedEngine.equals("hybrid")||selectedEngine.equals("all")?"hybrid_cpu_kernel":"cpu_kernel","scalar"));pb.environment().put("QUANTUS_POLL_BATCH",Integer.toString(profile.optInt(selectedEngine.equals("hybrid")||selectedEngine.equals("all")?"hybrid_poll_batch":"poll_batch",1)));pb.environment().put("QUANTUS_COUNTER_BATCH",Integer.toString(profile.optInt("counter_batch",64)));
  // The shader asset is copied into the files directory on every GPU launch, overwriting the old
  // copy; queue47 needs queue, and the GPU library variant matches the chosen shader.
  if(selectedEngine.equals("gpu")||selectedEngine.equals("hybrid")||selectedEngine.equals("all")){boolean queue=profile.optBoolean(selectedEngine.equals("gpu")?"gpu_queue":"hybrid_gpu_queue",false);boolean queue47=queue&&profile.optBoolean("gpu_prepared47",false);String shader=queue47?"quantus/quantus-queue47.spv":queue?"quantus/quantus-queue46.spv":"quantus/quantus-early.spv";File outShader=new File(getFilesDir(),queue47?"quantus-queue47.spv":queue?"quantus-queue46.spv":"quantus-early42.spv");try(InputStream in=getAssets().open(shader);FileOutputStream output=new FileOutputStream(outShader)){byte[] b=new byte[16384];for(int n;(n=in.read(b))!=-1;)output.write(b,0,n);}pb.environment().put("QUANTUS_GPU_QUEUE",queue?"1":"0");pb.environment().put("QUANTUS_GPU_SHADER",outShader.getAbsolutePath());pb.environment().put("QUANTUS_GPU_LIBRARY",getApplicationInfo().nativeLibraryDir+(queue47?"/libquantus_gpu47_queue.so":queue?"/libquantus_gpu46_queue.so":"/libquantus_gpu42.so"));pb.environment().put("QUANTUS_GPU_BATCH",Integer.toString(profile.optInt(selectedEngine.equals("gpu")?"gpu_batch":"hybrid_gpu_batch",16384)));}
  // The carrysum library needs that kernel in the profile and either the npu engine or all_npu47;
  // the NPU batch is fixed at 1024.
  if(selectedEngine.equals("npu")||selectedEngine.equals("all")){String nativeDir=getApplicationInfo().nativeLibraryDir;String dsp=nativeDir+";/vendor/lib/rfsa/adsp;/vendor/dsp;/system/lib/rfsa/adsp";boolean carrysum=profile.optString("npu_kernel").equals("carrysum47")&&(selectedEngine.equals("npu")||profile.optBoolean("all_npu47",false));pb.environment().put("QUANTUS_NPU_LIBRARY",nativeDir+(carrysum?"/libquantus_npu47_carrysum.so":(selectedEngine.equals("npu")||profile.optBoolean("all_npu_dot",false))?"/libquantus_npu45_dot.so":"/libquantus_npu43.so"));pb.environment().put("QUANTUS_NPU_BATCH","1024");pb.environment().put("LD_LIBRARY_PATH",nativeDir+":/vendor/lib64");pb.environment().put("DSP_LIBRARY_PATH",dsp);pb.environment().put("ADSP_LIBRARY_PATH",dsp);}
  Map<String,String> env=pb.environment();
  // Removing the key keeps a user phase from inheriting a work limit.
  if(devFee)env.put("QUANTUS_WORK_LIMIT",Long.toString(maxFeeHashes));else env.remove("QUANTUS_WORK_LIMIT");
  // Checked again after setup so a stop during setup launches nothing.
  if(stopped)return r;
  // The watchdog fires at the phase length plus one second or at the session deadline, whichever
  // is sooner; 60 s with the deadline 30 s away fires after 30000 ms.
  Process p=NativeProcess.start(pb);this.child=p;r.started=true;ScheduledExecutorService watchdog=Executors.newSingleThreadScheduledExecutor();watchdog.schedule(()->requestChildStop(p),Math.min(seconds*1000L+1000L,sessionDeadline==Long.MAX_VALUE?Long.MAX_VALUE:Math.max(0,sessionDeadline-SystemClock.elapsedRealtime())),TimeUnit.MILLISECONDS);
  try{
   // Covers a stop that arrived after the check above but before child was set.
   if(stopped)requestChildStop(p);
   // Reads until the child closes its output; lastCredit is the cumulative count already credited
   // to the ledger.
   try(BufferedReader br=new BufferedReader(new InputStreamReader(p.getInputStream()))){String line;long lastCredit=0;while((line=br.readLine())!=null){
    // Any state other than mining zeroes the shown rate and restarts the rate baseline.
    log(line);String connection=ConnectionState.fromLog(line);if(!connection.isEmpty())synchronized(this){state.put("connection_state",connection);if(!connection.equals("mining")){state.put("hashes_per_second",0);lastRateAt=0;}if(!stopped)reason=connection.equals("reconnecting")?"Reconnecting to pool":connection.equals("mining")?"Mining QUANTUS":"Preparing mining";save();}
    if(line.startsWith("{")){
     // Malformed JSON lines are skipped rather than ending the phase.
     JSONObject stats;try{stats=new JSONObject(line);}catch(Exception ignored){continue;}
     if(!stats.has("hashes"))continue;
     // Cumulative hashes must not fall and a developer phase must not pass its budget, or the
     // phase throws. Only the new part is credited: 5000 after 3000 credits 2000. The rate comes
     // from the difference since the last line, such as 2,000,000 hashes in 500 ms giving
     // 4,000,000 per second; the first line uses the engine's own figure.
     long cumulative=stats.getLong("hashes");if(cumulative<r.hashes||(devFee&&cumulative>maxFeeHashes))throw new IOException("Invalid work accounting");r.hashes=cumulative;if("pool".equals(stats.optString("mode"))){r.finalSeen=true;r.supported=stats.optBoolean("work_budget_supported")&&stats.optLong("work_completed",-1)==cumulative;}if(!devFee&&feeEnabled&&cumulative>lastCredit){try{fees.setUserPoolAvailable(true);fees.recordUserTiles(cumulative-lastCredit);feeStore.save(fees);}catch(Exception persistError){feeEnabled=false;log("Developer contribution disabled: cannot persist credit.");}lastCredit=cumulative;}synchronized(this){for(String key:COUNTERS)if(stats.has(key)){long value=stats.getLong(key);state.put(key,previousState.optLong(key)+value).put(scope+key,previousState.optLong(scope+key)+value);}long now=SystemClock.elapsedRealtime();double rate=lastRateAt>0&&now>lastRateAt?Math.max(0,(cumulative-lastHashes)*1000.0/(now-lastRateAt)):stats.optDouble("hashes_per_second",0);rate=ConnectionState.visibleRate(state.optString("connection_state"),rate);if(!devFee&&Double.isFinite(rate)&&rate>=0)state.put("personal_peak_mhs",Math.max(rate/1_000_000,state.optDouble("personal_peak_mhs",0)));lastHashes=cumulative;lastRateAt=now;state.put("hashes_per_second",rate);if(!stopped&&state.optString("connection_state").equals("mining"))reason=devFee?"Developer contribution: mining":"Mining QUANTUS";save();}
    } else if(line.startsWith("ERROR:")){reason=line;save();}}}
   // A phase ended by stop is not logged as a failure.
   r.clean=p.waitFor()==0&&r.finalSeen&&r.supported;if(!r.clean&&!stopped)log("Native phase ended without verified final counters.");
  }finally{watchdog.shutdownNow();if(p.isAlive()){NativeProcess.terminate(p);p.waitFor();}child=null;}
  return r;
 }
 /**
  * Asks the child to stop through a line on its stdin, then a daemon guard terminates it if it is
  * still alive three seconds later.
  */
 private void requestChildStop(Process target){if(target==null||!target.isAlive())return;try{target.getOutputStream().write("stop\n".getBytes(StandardCharsets.US_ASCII));target.getOutputStream().flush();}catch(IOException ignored){}Thread guard=new Thread(()->{try{Thread.sleep(3000);}catch(InterruptedException ignored){}if(target.isAlive())NativeProcess.terminate(target);},"quantus-stop-guard");guard.setDaemon(true);guard.start();}
 /**
  * Saves at once so readers see the new reason before the supervisor finishes tearing down.
  */
 private void stopMining(String newReason){stopped=true;reason=newReason;Process process=child;if(process!=null)requestChildStop(process);save();}
 /**
  * Passes the current reason, so the last status stays as it was while any running child is told
  * to stop.
  */
 @Override public void onDestroy(){getSharedPreferences("app_language",MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(languageChanged);stopMining(reason);power.removeThermalStatusListener(thermal);super.onDestroy();}
 @Override public IBinder onBind(Intent i){return null;}
}
