/*
 * Drives the native entry point GameLink.invoke and checks the events GameLink reports in
 * ShadowGameLink's log. The type argument selects the action: 0 records, 1 plays, 2 sets the
 * recognizer key, 3 configures storage, 4 uploads, 5 downloads and 6 posts over HTTP. freshStart
 * resets the static singletons by reflection and launches AppActivity. It also feeds the
 * microphone a 440 Hz tone and collects every sample written to an AudioTrack into played.
 * Recording, playback and uploads finish on other threads, so events are awaited by prefix. Each
 * event line reads type, code, tag, path, msg, key.
 */
package org.yiqigame.tw.mjmj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioRecord;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import me.gamelink.GLAudioHelper;
import me.gamelink.GLSpeechRecognizer;
import me.gamelink.GameLink;
import me.gamelink.JsonParser;
import nativelib.ShadowGLAudioPlayTask;
import nativelib.ShadowGLAudioRecordTask;
import nativelib.ShadowGameLink;
import ossserver.OssServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowNetworkInfo;

import win.yiqigame.majiang.wxapi.AppActivity;

/** Plays the game's native side: calls GameLink.invoke and reads the events it is sent. */
@RunWith(RobolectricTestRunner.class)
public class GameLinkTest {
	private AppActivity activity;
	private OssServer oss;
	/**
	 * Filled from playback threads while the test reads it, hence the copy-on-write list.
	 */
	private final List<Short> played = new CopyOnWriteArrayList<>();
	private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> {
		for (int i = 0; i + 1 < data.length; i += 2) {
			// Each pair of bytes is a little-endian 16-bit sample; the low byte is masked so its
			// sign does not spread. For example, 0x34 then 0x12 give 0x1234. A trailing odd byte
			// is skipped by the i + 1 bound.
			played.add((short) ((data[i] & 0xff) | (data[i + 1] << 8)));
		}
	};

	/** Each test is a fresh start of the game, whose microphone hears a loud 440 Hz tone. */
	@Before
	public void freshStart() throws Exception {
		// Statics persist between tests in this runner, so an earlier test's instance and init
		// flag would otherwise make createInstance and the recognizer key behave as if already
		// set.
		for (Object[] field : new Object[][] { { GameLink.class, "mInstance", null },
				{ GameLink.class, "instanceInited", false }, { GLSpeechRecognizer.class, "mInstance", null } }) {
			Field f = ((Class<?>) field[0]).getDeclaredField((String) field[1]);
			f.setAccessible(true);
			f.set(null, field[2]);
		}
		activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			private long n = 0;

			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				for (int i = 0; i < size; i++, n++) {
					// n keeps counting across reads, so the sine wave stays continuous from one
					// buffer to the next at 16000 samples per second.
					data[offset + i] = (short) (16000 * Math.sin(2 * Math.PI * 440 * n / 16000));
				}
				return size;
			}
		});
		ShadowAudioTrack.addAudioDataListener(speaker);
		// Port 0 picks a free port. The names and keys match what the storage tests pass to type
		// 3.
		oss = new OssServer(0, "voices", "key1", "secret1");
	}

	@After
	public void quiet() {
		ShadowAudioTrack.removeAudioDataListener(speaker);
		oss.stop();
	}

	/**
	 * data2 is always 0. A null string stays null instead of becoming an empty array.
	 */
	private static void invoke(int type, long data1, String data3, String data4, String key) {
		GameLink.invoke(type, data1, 0, data3 == null ? null : data3.getBytes(), data4 == null ? null : data4.getBytes(),
				key == null ? null : key.getBytes());
	}

	private static String event(String prefix) throws InterruptedException {
		// A prefix such as "2 " ends at the space, so it matches that type number exactly.
		return Support.await(ShadowGameLink.TAG, "event type=" + prefix);
	}

	private static double loudness(List<Short> samples) {
		short[] pcm = new short[samples.size()];
		for (int i = 0; i < pcm.length; i++) {
			pcm[i] = samples.get(i);
		}
		return GLAudioHelper.calculateRMS(pcm);
	}

	/** Records until the game asks to stop; answers the recorded file's path. */
	private String record(long realtime, String key) throws InterruptedException {
		// data1 selects realtime mode (1) or file mode (0). The directory ends in a slash so the
		// file name can be appended.
		invoke(0, realtime, activity.getCacheDir() + "/", null, key);
		// After the start event, a volume report shows that audio is flowing. The stop request
		// then ends the recording with a type 2 event.
		String started = event("0 code=0");
		Support.await(ShadowGameLink.TAG, "recording volume=");
		ShadowGLAudioRecordTask.requestStop();
		event("2 ");
		// The path is the text between "path=" (5 characters) and " msg=".
		return started.substring(started.indexOf("path=") + 5, started.indexOf(" msg="));
	}

	@Test
	public void createInstanceInitsOnMainThreadAndReportsNetwork() {
		// Before createInstance, invoke only logs that the module is not ready.
		invoke(6, 0, "http://127.0.0.1:1/x?a=1", "h=v", "early");
		assertEquals(Arrays.asList("Java module not inited."), Support.logs(GameLink.TAG));

		// createInstance answers the package name and initializes the native side with the cache
		// directory.
		assertEquals("org.yiqigame.tw.mjmj", GameLink.createInstance(activity));
		assertTrue(Support.logs(ShadowGameLink.TAG).get(0).startsWith("init org.yiqigame.tw.mjmj cache /"));
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both networks connected gives network 2, only Wi-Fi gives 1, and neither gives 0. The
		// looper is idled after each broadcast so the receiver reports before the next state is
		// set.
		boolean[][] mobileWifi = { { true, true }, { false, true }, { false, false } };
		for (boolean[] connected : mobileWifi) {
			for (int type : new int[] { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI }) {
				boolean on = connected[type == ConnectivityManager.TYPE_MOBILE ? 0 : 1];
				shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(null, type, 0, true,
						on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
			}
			activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			shadowOf(Looper.getMainLooper()).idle();
		}
		List<String> network = new ArrayList<>(Support.logs(ShadowGameLink.TAG));
		network.removeIf(line -> !line.startsWith("network"));
		assertEquals(Arrays.asList("network 2", "network 1", "network 0"), network);
	}

	@Test
	public void recordingWritesOpusFramesAndRecognizedText() throws Exception {
		GameLink.createInstance(activity);
		invoke(2, 0, "sdk-key", null, null);
		// Only the first key creates the recognizer; the second call creates nothing.
		invoke(2, 0, "other-key", null, null);
		String path = record(0, "k1");
		assertEquals(Arrays.asList("createUtility appid=sdk-key"), Support.logs("SpeechRecognizer").subList(0, 1));
		assertEquals(1, Support.logs("SpeechRecognizer").stream().filter(l -> l.startsWith("createUtility")).count());
		File file = new File(path);
		assertTrue(file.length() >= 41);
		// Encoded frames take 41 bytes each, so the file is a whole number of frames.
		assertEquals(0, file.length() % 41);
		String volume = Support.await(ShadowGameLink.TAG, "recording volume=");
		// Splitting "recording volume=X ..." on '=' and spaces puts the value at index 2.
		assertTrue(Double.parseDouble(volume.split("[= ]")[2]) > 0.5);

		List<String> events = new ArrayList<>(Support.logs(ShadowGameLink.TAG));
		events.removeIf(line -> !line.startsWith("event"));
		// The type 3 event comes between start (type 0, carrying the path) and end (type 2), and
		// all of them carry the key.
		assertEquals(Arrays.asList("event type=0 code=0 tag=0 path=" + path + " msg= key=k1",
				"event type=3 code=0 tag=0 path= msg= key=k1", "event type=2 code=0 tag=0 path= msg= key=k1"), events);
	}

	@Test
	public void recognizerResultIsFirstCandidateOfEachWord() {
		// Only the first candidate of each word is kept, so 拟好 is dropped. Missing ws or input
		// that is not JSON gives "".
		assertEquals("你好世界", JsonParser.parseIatResult(
				"{\"sn\":1,\"ls\":true,\"ws\":[{\"cw\":[{\"w\":\"你好\"},{\"w\":\"拟好\"}]},{\"cw\":[{\"w\":\"世界\"}]}]}"));
		assertEquals("", JsonParser.parseIatResult("{\"sn\":2,\"ls\":true}"));
		assertEquals("", JsonParser.parseIatResult("not json"));
	}

	@Test
	public void playsRecordedFileWithItsTag() throws Exception {
		GameLink.createInstance(activity);
		String path = record(0, "k1");
		played.clear();
		// data1 5 comes back as the code of the end event (type 6), and type 4 marks the start of
		// playback.
		invoke(1, 5, path, null, "k2");
		assertEquals("event type=6 code=5 tag=0 path=" + path + " msg= key=k2", event("6 "));
		assertTrue(Support.logs(ShadowGameLink.TAG).contains("event type=4 code=0 tag=0 path= msg= key=k2"));
		// Each 41-byte frame decodes to 320 samples; for example, 10 frames give 3200 samples
		// played.
		assertEquals(new File(path).length() / 41 * 320, played.size());
		assertTrue(loudness(played) > 0.5);
	}

	@Test
	public void realtimeVoiceIsSentAndPlayed() throws Exception {
		GameLink.createInstance(activity);
		// Playback with path "r" starts (event 4) and then plays whatever voice data arrives.
		invoke(1, 9, "r", null, "k4");
		event("4 code=0");
		String path = record(1, "k5");
		// Realtime recording writes no file; it emits each 41-byte frame as voice data instead.
		assertFalse(new File(path).exists());
		assertEquals("voice data 41 bytes", Support.await(ShadowGameLink.TAG, "voice data"));
		// Waits up to five seconds for the first samples to be played.
		for (int i = 0; i < 500 && played.isEmpty(); i++) {
			Thread.sleep(10);
		}
		ShadowGLAudioPlayTask.requestStop();
		// An empty buffer follows the stop request. The end event then carries data1 9 as its code
		// and "r" as its path.
		GameLink.FillVoiceData(new byte[0]);
		assertEquals("event type=6 code=9 tag=0 path=r msg= key=k4", event("6 "));
		assertTrue(loudness(played) > 0.5);
	}

	@Test
	public void objectStorageUploadsAndDownloads() throws Exception {
		GameLink.createInstance(activity);
		File voice = new File(activity.getFilesDir(), "voice1");
		byte[] bytes = new byte[4100];
		Arrays.fill(bytes, (byte) 7);
		Files.write(voice.toPath(), bytes);
		// The storage settings are four fields joined by "^_^": the server domain followed by the
		// three values OssServer was built with.
		invoke(3, 0, oss.domain() + "^_^voices^_^key1^_^secret1", null, null);
		invoke(4, 0, voice.getPath(), null, "u1");
		// The upload's msg is the object name, which is the file name voice1.
		assertEquals("event type=7 code=0 tag=0 path=" + voice + " msg=voice1 key=u1", event("7 "));
		File copy = new File(activity.getCacheDir(), "copy");
		// data1 3 comes back as the tag. data3 names the object and data4 is the destination file.
		invoke(5, 3, "voice1", copy.getPath(), "d1");
		assertEquals("event type=8 code=0 tag=3 path=voice1 msg=voice1 key=d1", event("8 "));
		assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
	}

	@Test
	public void failuresAnswerTheirCodes() throws Exception {
		GameLink.createInstance(activity);
		File voice = new File(activity.getFilesDir(), "voice2");
		Files.write(voice.toPath(), new byte[41]);
		// Each failure gives its own code: 266 for a missing file to play, 268 for an empty
		// domain, 269 for a missing upload file, 264 for a wrong secret and 265 for a missing
		// object.
		invoke(1, 6, "/no/such/voice", null, "p");
		event("4 code=266");
		invoke(3, 0, "^_^voices^_^key1^_^secret1", null, null);
		invoke(4, 0, voice.getPath(), null, "u");
		event("7 code=268");
		invoke(3, 0, oss.domain() + "^_^voices^_^key1^_^wrong", null, null);
		invoke(4, 0, voice.getPath() + "x", null, "u");
		event("7 code=269");
		invoke(4, 0, voice.getPath(), null, "u");
		event("7 code=264");
		invoke(3, 0, oss.domain() + "^_^voices^_^key1^_^secret1", null, null);
		invoke(5, 4, "voice9", new File(activity.getCacheDir(), "none").getPath(), "d");
		assertTrue(event("8 code=265 tag=4").contains("http failed. 404"));

		// a recording whose file cannot be opened still releases the microphone
		List<AudioRecord> mics = new CopyOnWriteArrayList<>();
		// Records each AudioRecord created, so the test can check its state after the failed
		// recording.
		ShadowAudioRecord.setSourceProvider(record -> {
			mics.add(record);
			return new ShadowAudioRecord.AudioRecordSource() {};
		});
		invoke(0, 0, "/no/such/dir/", null, "r");
		event("2 ");
		// An uninitialized state shows the recorder was released even though the output directory
		// does not exist.
		assertEquals(AudioRecord.STATE_UNINITIALIZED, mics.get(0).getState());
	}

	@Test
	public void httpPostAnswersWithStatus() throws Exception {
		HttpServer game = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// /ok answers status 200 and echoes the body and header h. /deny answers status 403 with a
		// reason in des. Any other path answers text that is not JSON.
		game.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes());
			String path = exchange.getRequestURI().getPath();
			String answer = path.equals("/ok") ? "{\"status\":200,\"echo\":\"" + body + "|" + exchange.getRequestHeaders().getFirst("h") + "\"}"
					: path.equals("/deny") ? "{\"status\":403,\"des\":\"no seat\"}" : "plain";
			exchange.sendResponseHeaders(200, answer.length());
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer.getBytes());
			}
		});
		game.start();
		String base = "http://127.0.0.1:" + game.getAddress().getPort();
		GameLink.createInstance(activity);
		// The URL's query becomes both the POST body and the event path. data4 "h=v&x=y" becomes
		// the headers h and x. A status of 200 gives code 0, with the whole JSON as msg.
		invoke(6, 1, base + "/ok?a=1&b=2", "h=v&x=y", "p1");
		assertEquals("event type=9 code=0 tag=1 path=a=1&b=2 msg={\"status\":200,\"echo\":\"a=1&b=2|v\"} key=p1", event("9 code=0"));
		invoke(6, 2, base + "/deny?a=1", "h=v", "p2");
		// A status other than 200 becomes the code, and des becomes the msg.
		assertEquals("event type=9 code=403 tag=2 path=a=1 msg=no seat key=p2", event("9 code=403"));
		invoke(6, 3, base + "/text?a=1", "h=v", "p3");
		// A body that is not JSON gives code 1 and the message "parse json failed".
		assertEquals("event type=9 code=1 tag=3 path=a=1 msg=parse json failed key=p3", event("9 code=1 tag=3"));
		invoke(6, 5, base + "/ok", "", "p5");
		// With no query and no header text, the body is empty and header h is absent, which the
		// server echoes as null.
		assertEquals("event type=9 code=0 tag=5 path= msg={\"status\":200,\"echo\":\"|null\"} key=p5", event("9 code=0 tag=5"));
		invoke(6, 6, base + "/ok?a=&b=2", "h=", "p6");
		// Empty values are kept: "a=" stays in the body, and "h=" sends an empty header.
		assertEquals("event type=9 code=0 tag=6 path=a=&b=2 msg={\"status\":200,\"echo\":\"a=&b=2|\"} key=p6", event("9 code=0 tag=6"));
		game.stop(0);
		// With the server stopped, the connection failure also reports code 1.
		invoke(6, 4, base + "/ok?a=1", "h=v", "p4");
		event("9 code=1 tag=4");
	}

	@Test
	public void loudnessSpansSilenceToFullScale() {
		short[] pcm = new short[320];
		// Silence gives 0. A constant 3277 gives 0.5, and full negative scale gives exactly 1.0.
		assertEquals(0.0, GLAudioHelper.calculateRMS(pcm), 0);
		Arrays.fill(pcm, (short) 3277);
		assertEquals(0.5, GLAudioHelper.calculateRMS(pcm), 1e-3);
		Arrays.fill(pcm, Short.MIN_VALUE);
		assertEquals(1.0, GLAudioHelper.calculateRMS(pcm), 0);
	}
}
