# WASAPI shared-mode loopback capture for WasapiLoopbackCapture (Windows PowerShell 5.1+).
# stdout: raw s16le PCM at -SampleRate / -Channels. stderr (UTF-8 lines):
#   DRAXEN_WASAPI_READY <device name>   once capturing
#   DRAXEN_WASAPI_ERROR <message>       on failure (exit 1)
# Capture stops when stdin reaches end of input.
param(
	[int]$SampleRate = 48000,
	[int]$Channels = 2,
	[string]$DeviceName = ''
)
$ErrorActionPreference = 'Stop'
$err = [IO.StreamWriter]::new([Console]::OpenStandardError(), [Text.UTF8Encoding]::new($false))
$err.AutoFlush = $true

$source = @'
using System;
using System.IO;
using System.Threading;
using System.Runtime.InteropServices;

[ComImport, Guid("BCDE0395-E52F-467C-8E3D-C4579291692E")] class MMDeviceEnumeratorCom {}

[ComImport, Guid("A95664D2-9614-4F35-A746-DE8DB63617E6"), InterfaceType(ComInterfaceType.InterfaceIsIUnknown)]
interface IMMDeviceEnumerator {
	void EnumAudioEndpoints(int dataFlow, int stateMask, out IMMDeviceCollection devices);
	void GetDefaultAudioEndpoint(int dataFlow, int role, out IMMDevice device);
}

[ComImport, Guid("0BD7A1BE-7A1A-44DB-8397-CC5392387B5E"), InterfaceType(ComInterfaceType.InterfaceIsIUnknown)]
interface IMMDeviceCollection {
	void GetCount(out int count);
	void Item(int index, out IMMDevice device);
}

[ComImport, Guid("D666063F-1587-4E43-81F1-B948E807363F"), InterfaceType(ComInterfaceType.InterfaceIsIUnknown)]
interface IMMDevice {
	void Activate(ref Guid iid, int clsCtx, IntPtr activationParams, [MarshalAs(UnmanagedType.IUnknown)] out object iface);
	void OpenPropertyStore(int access, out IPropertyStore store);
}

[StructLayout(LayoutKind.Sequential)] struct PropertyKey { public Guid fmtid; public int pid; }
// PROPVARIANT: 16 bytes on x86, 24 on x64.
[StructLayout(LayoutKind.Sequential)] struct PropVariant { public ushort vt, r1, r2, r3; public IntPtr p1, p2; }

[ComImport, Guid("886D8EEB-8CF2-4446-8D02-CDBA1DBDCF99"), InterfaceType(ComInterfaceType.InterfaceIsIUnknown)]
interface IPropertyStore {
	void GetCount(out int count);
	void GetAt(int index, out PropertyKey key);
	void GetValue(ref PropertyKey key, out PropVariant value);
}

[ComImport, Guid("1CB9AD4C-DBFA-4c32-B178-C2F568A703B2"), InterfaceType(ComInterfaceType.InterfaceIsIUnknown)]
interface IAudioClient {
	void Initialize(int shareMode, int streamFlags, long bufferDuration, long periodicity, IntPtr format, IntPtr sessionGuid);
	void GetBufferSize(out int frames);
	void GetStreamLatency(out long latency);
	void GetCurrentPadding(out int frames);
	[PreserveSig] int IsFormatSupported(int shareMode, IntPtr format, out IntPtr closest);
	void GetMixFormat(out IntPtr format);
	void GetDevicePeriod(out long defaultPeriod, out long minimumPeriod);
	void Start();
	void Stop();
	void Reset();
	void SetEventHandle(IntPtr handle);
	void GetService(ref Guid iid, [MarshalAs(UnmanagedType.IUnknown)] out object service);
}

[ComImport, Guid("C8ADBD64-E71E-48a0-A4DE-185C395CD317"), InterfaceType(ComInterfaceType.InterfaceIsIUnknown)]
interface IAudioCaptureClient {
	[PreserveSig] int GetBuffer(out IntPtr data, out int frames, out int flags, out long devicePosition, out long qpcPosition);
	void ReleaseBuffer(int frames);
	void GetNextPacketSize(out int frames);
}

public static class DraxenWasapi {
	[DllImport("ole32.dll")] static extern int PropVariantClear(ref PropVariant value);
	static volatile bool stop;

	static string FriendlyName(IMMDevice device) {
		IPropertyStore store;
		device.OpenPropertyStore(0, out store); // STGM_READ
		PropertyKey key = new PropertyKey();
		key.fmtid = new Guid("a45c254e-df1c-4efd-8020-67d146a850e0");
		key.pid = 14; // PKEY_Device_FriendlyName
		PropVariant value;
		store.GetValue(ref key, out value);
		string name = value.vt == 31 ? Marshal.PtrToStringUni(value.p1) : ""; // VT_LPWSTR
		PropVariantClear(ref value);
		return name ?? "";
	}

	// Left/right weights of one source speaker position (SPEAKER_* mask bit).
	static void Weights(int bit, out float left, out float right) {
		const int FrontL = 0x1, FrontR = 0x2, Lfe = 0x8;
		const int OtherL = 0x10 | 0x40 | 0x200 | 0x1000 | 0x8000, OtherR = 0x20 | 0x80 | 0x400 | 0x4000 | 0x20000;
		left = right = 0f;
		if (bit == FrontL) left = 1f;
		else if (bit == FrontR) right = 1f;
		else if ((bit & OtherL) != 0) left = 0.7071f;
		else if ((bit & OtherR) != 0) right = 0.7071f;
		else if (bit != 0 && bit != Lfe) left = right = 0.7071f; // centre positions
	}

	public static void Run(int outRate, int outChannels, string deviceName, TextWriter status) {
		outRate = Math.Max(8000, outRate);
		outChannels = Math.Max(1, Math.Min(2, outChannels));
		deviceName = (deviceName ?? "").Trim();

		IMMDeviceEnumerator enumerator = (IMMDeviceEnumerator)new MMDeviceEnumeratorCom();
		IMMDevice device = null;
		string name = "";
		if (deviceName.Length > 0) {
			IMMDeviceCollection devices;
			enumerator.EnumAudioEndpoints(0, 1, out devices); // eRender, DEVICE_STATE_ACTIVE
			int count;
			devices.GetCount(out count);
			for (int i = 0; i < count && device == null; i++) {
				IMMDevice candidate;
				devices.Item(i, out candidate);
				string candidateName = FriendlyName(candidate);
				if (candidateName.IndexOf(deviceName, StringComparison.OrdinalIgnoreCase) >= 0) { device = candidate; name = candidateName; }
			}
		}
		// No name, or one that no active endpoint holds (such as DirectSound's "Primary Sound Driver"): the default endpoint.
		if (device == null) {
			enumerator.GetDefaultAudioEndpoint(0, 0, out device); // eRender, eConsole
			name = FriendlyName(device);
		}

		Guid iidAudioClient = new Guid("1CB9AD4C-DBFA-4c32-B178-C2F568A703B2");
		object clientObject;
		device.Activate(ref iidAudioClient, 0x17, IntPtr.Zero, out clientObject); // CLSCTX_ALL
		IAudioClient client = (IAudioClient)clientObject;

		IntPtr format;
		client.GetMixFormat(out format);
		int tag = (ushort)Marshal.ReadInt16(format, 0);
		int inChannels = Marshal.ReadInt16(format, 2);
		int inRate = Marshal.ReadInt32(format, 4);
		int blockAlign = Marshal.ReadInt16(format, 12);
		int mask = 0;
		if (tag == 0xFFFE && Marshal.ReadInt16(format, 16) >= 22) { // WAVEFORMATEXTENSIBLE
			mask = Marshal.ReadInt32(format, 20);
			tag = Marshal.ReadInt16(format, 24); // first field of SubFormat is the format tag
		}
		int bytesPerSample = blockAlign / Math.Max(1, inChannels);
		bool isFloat = tag == 3;
		if (inChannels < 1 || !(isFloat ? (bytesPerSample == 4 || bytesPerSample == 8) : (tag == 1 && bytesPerSample >= 2 && bytesPerSample <= 4)))
			throw new Exception("Unsupported mix format (tag " + tag + ", " + bytesPerSample * 8 + " bit, " + inChannels + " ch)");
		// Loopback of the render endpoint in shared mode, 1 s buffer, polled.
		client.Initialize(0, 0x00020000, 10000000L, 0L, format, IntPtr.Zero); // AUDCLNT_SHAREMODE_SHARED, AUDCLNT_STREAMFLAGS_LOOPBACK
		Marshal.FreeCoTaskMem(format);

		Guid iidCapture = new Guid("C8ADBD64-E71E-48a0-A4DE-185C395CD317");
		object captureObject;
		client.GetService(ref iidCapture, out captureObject);
		IAudioCaptureClient capture = (IAudioCaptureClient)captureObject;

		// Channel map: each source channel gets left/right weights from its speaker position.
		if (mask == 0) mask = inChannels == 1 ? 0x4 : (int)((1L << Math.Min(inChannels, 31)) - 1);
		float[] wl = new float[inChannels], wr = new float[inChannels];
		for (int c = 0, bit = 1; c < inChannels; c++) {
			while (bit != 0 && (mask & bit) == 0) bit <<= 1;
			if (inChannels == 1) { wl[c] = wr[c] = 1f; } else Weights(bit, out wl[c], out wr[c]);
			if (bit != 0) bit <<= 1;
		}

		Thread watcher = new Thread(delegate() {
			try {
				Stream input = Console.OpenStandardInput();
				byte[] scratch = new byte[256];
				while (input.Read(scratch, 0, scratch.Length) > 0) { }
			} catch (Exception) { }
			stop = true;
		});
		watcher.IsBackground = true;
		watcher.Start();

		Stream output = Console.OpenStandardOutput();
		double step = (double)inRate / outRate, t = 0.0; // linear resampler position between prev and cur
		float[] prev = new float[outChannels], cur = new float[outChannels];
		bool primed = false;
		byte[] raw = new byte[0], pcm = new byte[0];

		client.Start();
		status.WriteLine("Mix format: " + inRate + " Hz, " + inChannels + " ch, " + bytesPerSample * 8 + " bit " + (isFloat ? "float" : "PCM") + "; output " + outRate + " Hz, " + outChannels + " ch s16le");
		status.WriteLine("DRAXEN_WASAPI_READY " + name);
		try {
			while (!stop) {
				int packet;
				capture.GetNextPacketSize(out packet);
				if (packet == 0) { Thread.Sleep(10); continue; }
				IntPtr data; int frames, flags; long devicePosition, qpcPosition;
				int hr = capture.GetBuffer(out data, out frames, out flags, out devicePosition, out qpcPosition);
				if (hr < 0) Marshal.ThrowExceptionForHR(hr);
				if (hr != 0 || frames == 0) { if (hr == 0) capture.ReleaseBuffer(0); continue; } // AUDCLNT_S_BUFFER_EMPTY
				bool silent = (flags & 0x2) != 0; // AUDCLNT_BUFFERFLAGS_SILENT
				int length = frames * blockAlign;
				if (raw.Length < length) raw = new byte[length];
				if (!silent) Marshal.Copy(data, raw, 0, length);
				capture.ReleaseBuffer(frames);

				int maxOut = (int)(frames / step) + 2;
				if (pcm.Length < maxOut * outChannels * 2) pcm = new byte[maxOut * outChannels * 2];
				int n = 0;
				for (int f = 0; f < frames; f++) {
					float left = 0f, right = 0f;
					if (!silent) {
						for (int c = 0; c < inChannels; c++) {
							int o = f * blockAlign + c * bytesPerSample;
							float s;
							if (isFloat) s = bytesPerSample == 4 ? BitConverter.ToSingle(raw, o) : (float)BitConverter.ToDouble(raw, o);
							else if (bytesPerSample == 2) s = BitConverter.ToInt16(raw, o) / 32768f;
							else if (bytesPerSample == 3) s = (raw[o] | raw[o + 1] << 8 | (sbyte)raw[o + 2] << 16) / 8388608f;
							else s = BitConverter.ToInt32(raw, o) / 2147483648f;
							left += s * wl[c];
							right += s * wr[c];
						}
					}
					if (outChannels == 1) cur[0] = (left + right) * 0.5f; else { cur[0] = left; cur[1] = right; }
					if (!primed) { Array.Copy(cur, prev, outChannels); primed = true; continue; }
					for (; t < 1.0; t += step) {
						for (int k = 0; k < outChannels; k++) {
							double v = (prev[k] + (cur[k] - prev[k]) * t) * 32767.0;
							int sample = (int)Math.Round(Math.Max(-32768.0, Math.Min(32767.0, v)));
							pcm[n++] = (byte)sample;
							pcm[n++] = (byte)(sample >> 8);
						}
					}
					t -= 1.0;
					float[] swap = prev; prev = cur; cur = swap;
				}
				if (n > 0) {
					try { output.Write(pcm, 0, n); output.Flush(); }
					catch (IOException) { break; } // reader went away
				}
			}
		} finally {
			try { client.Stop(); } catch (Exception) { }
		}
	}
}
'@

try {
	Add-Type -TypeDefinition $source
	[DraxenWasapi]::Run($SampleRate, $Channels, $DeviceName, $err)
} catch {
	$message = ($_.Exception.GetBaseException().Message -replace '\s+', ' ').Trim()
	$err.WriteLine('DRAXEN_WASAPI_ERROR ' + $message)
	exit 1
}
exit 0
