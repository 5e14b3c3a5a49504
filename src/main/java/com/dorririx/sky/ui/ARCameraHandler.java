package com.dorririx.sky.ui;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.HardwareBuffer;
import android.media.Image;
import android.os.Build;
import android.util.Log;
import android.util.Size;

import com.google.ar.core.Anchor;
import com.google.ar.core.ArCoreApk;
import com.google.ar.core.AugmentedImage;
import com.google.ar.core.AugmentedImageDatabase;
import com.google.ar.core.Camera;
import com.google.ar.core.CameraConfig;
import com.google.ar.core.CameraConfigFilter;
import com.google.ar.core.Config;
import com.google.ar.core.Coordinates2d;
import com.google.ar.core.Frame;
import com.google.ar.core.HitResult;
import com.google.ar.core.LightEstimate;
import com.google.ar.core.Plane;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.core.Trackable;
import com.google.ar.core.TrackingState;
import com.google.ar.core.exceptions.NotYetAvailableException;
import com.dorririx.sky.GameActivity;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.Nullable;

public class ARCameraHandler {
	private final Context m_context;
	private final GameActivity m_activity;

	private volatile Session m_session = null;			// ARCore Android API Session object
	private volatile Config m_config = null;
	private volatile AugmentedImageDatabase m_imageDb = null;


	private static final float[] kCameraCoords = {
		-1.0f,  1.0f,
		 1.0f,  1.0f,
		-1.0f, -1.0f,
		 1.0f, -1.0f,
	};

	private final float[] m_viewMatrix = new float[16];						// Column-Major order
	private final float[] m_projMatrix = new float[16];						// Column-Major order
	private final float[] m_quadUVs = new float[kCameraCoords.length];

	private enum State
	{
		kState_Idle,												// The 'Camera Handler' is not started (and should be disabled).
		kState_Starting,											// The 'Camera Handler' is starting the AR Camera.
		kState_Running,												// The 'Camera Handler' has successfully started the AR Camera and it is ready to use.
		kState_Stopping,											// The 'Camera Handler' is stopping the AR Camera.
	}

	private volatile State m_state = State.kState_Idle;

	private volatile boolean m_requestingPermission = false;
	private volatile boolean m_permissionDenied = false;
	private volatile boolean m_requestingARCoreInstallation = false;
	private volatile boolean m_arCoreSupported = false;
	private volatile boolean m_arCoreSupportQueried = false;

	private final Map<Plane, String> m_planeIds = new HashMap<>();

	private final Set<String> m_createAnchorSet = new HashSet<>();				// ID's of anchors to create (also used for filtering out duplicate 'create' requests).
	private final Queue<String> m_createAnchorQueue = new ArrayDeque<>();		// Anchors queued for creation.
	private final Queue<Anchor> m_destroyAnchorQueue = new ArrayDeque<>();		// Anchors queued for destruction.
	private final Map<String, Anchor> m_placedAnchors = new HashMap<>();		// Currently placed anchors (all time).

	private final Vector<ARImageMarker> m_arImageMarkers = new Vector<>();

	private class ARImageMarker
	{
		String anchorName;
		float physicalWidth;
		byte[] imageData;

		public ARImageMarker(String anchorName, float physicalWidth, byte[] imageData)
		{
			this.anchorName = anchorName;
			this.physicalWidth = physicalWidth;
			this.imageData = imageData;
		}
	}

	public ARCameraHandler(Context context) {
		m_context = context;
		// The context must be a GameActivity, or this throws ClassCastException.
		m_activity = (GameActivity) context;
	}

	/**
	 * Builds a pose at the hit position, rotated about the Y axis so that it faces the camera.
	 *
	 * @return Pose by value
	 */
	static Pose makeUprightFacingCameraPose(Frame frame, Pose hitPose) {
		// Only the yaw is derived here. The hit pose's own rotation is dropped, so the result
		// always stands upright on +Y.
		float[] ptsTrx = hitPose.getTranslation();

		float[] camTrx = frame.getCamera().getPose().getTranslation();

		float diffX = camTrx[0] - ptsTrx[0];
		float diffZ = camTrx[2] - ptsTrx[2];

		float mag = (float)Math.sqrt(diffX * diffX + diffZ * diffZ);
		// When the camera is straight above or below the point the horizontal direction is
		// undefined, so +Z is used instead, giving yaw 0 and the identity rotation.
		if (mag < kEpsilon) {
			diffX = 0;
			diffZ = 1;
			mag = 1;
		}

		diffX = diffX / mag;
		diffZ = diffZ / mag;

		// Yaw is measured from +Z toward the camera. Example: a camera 1 m along +X of the point
		// gives diffX 1, diffZ 0, yaw pi/2, and rotation (0, 0.7071, 0, 0.7071) in x, y, z, w
		// order.
		float yaw = (float)Math.atan2(diffX, diffZ);
		float halfYaw = yaw * 0.5f;

		float[] rotation = {
				0.0f,
				(float) Math.sin(halfYaw),
				0.0f,
				(float) Math.cos(halfYaw),
		};

		return new Pose(ptsTrx, rotation);
	}

	/**
	 * Helper for creating an ARCore Anchor on the hit trackable if there is one, otherwise on the session.
	 */
	static Anchor createAnchor(Session session, Pose pose, @Nullable Trackable hitTrackable) {
		if(hitTrackable != null)
		{
			return hitTrackable.createAnchor(pose);
		}
		else
		{
			return session.createAnchor(pose);
		}
	}

	private static final float kEpsilon = 0.000001f;

	/**
	 * Builds the XZ-plane vertex buffer for a given 'Plane' (only uses the 2D vertices).
	 */
	static float[] buildPlaneVertArr(Plane plane) {
		// useful to know: // The provided polygon is in the XZ plane, with +Y normal.

		FloatBuffer polygon = plane.getPolygon();
		// The polygon holds x,z pairs read from the buffer's current position, and get() advances
		// it. An odd trailing float is ignored. Example: 8 floats give 4 vertices and 12 output
		// floats, with y set to 0.
		int vertCount = polygon.remaining() / 2;

		float[] vertData = new float[3 * vertCount];

		int vi = 0;
		for (int i = 0; i < vertCount; i++) {
			vertData[vi] = polygon.get();
			vertData[vi + 1] = 0.0f;
			vertData[vi + 2] = polygon.get();

			vi += 3;
		}

		return vertData;
	}

	/**
	 * Build normals (constant +Y for ARCores plane object)
	 */
	static float[] buildPlaneNormArr(Plane plane, float[] vertData) {
		// The plane argument is not read, and every vertex gets normal (0, 1, 0).
		if(vertData == null)
		{
			return null;
		}

		int vertCount = vertData.length / 3;
		float[] normData = new float[3 * vertCount];

		int vi = 0;
		for(int i=0;i<vertCount;i++)
		{
			normData[vi] = 0.0f;
			normData[vi + 1] = 1.0f;
			normData[vi + 2] = 0.0f;

			vi += 3;
		}

		return normData;
	}

	/**
	 * Bounds-projection to produce a set of UVs to go with the vertices for a given plane.
	 * Scales the vertices by the inverse plane extents and offsets them by 0.5.
	 */
	static float[] buildPlaneUVArr(Plane plane, float[] vertData) {
		if(vertData == null)
		{
			return null;
		}

		int vertCount = vertData.length / 3;
		float[] uvData = new float[2 * vertCount];

		float xmin = Float.POSITIVE_INFINITY;
		float xmax = Float.NEGATIVE_INFINITY;
		float zmin = Float.POSITIVE_INFINITY;
		float zmax = Float.NEGATIVE_INFINITY;

		float ext_x = plane.getExtentX();
		float ext_z = plane.getExtentZ();

		// !! Re-Calculate the extents from the vertices if we have to (should be a rare occurrence)
		if(ext_x < kEpsilon || ext_z < kEpsilon)
		{
			int vi = 0;
			for(int i=0;i< vertCount;i++)
			{
				float x = vertData[vi];
				float z = vertData[vi + 2];

				if(x < xmin) { xmin = x; }
				if(x > xmax) { xmax = x; }

				if(z < zmin) { zmin = z; }
				if(z > zmax) { zmax = z; }

				vi += 3;
			}

			// The extents fall back to the vertex bounding box, clamped to at least kEpsilon so
			// the inverse below stays finite. Both axes are replaced even if only one extent was
			// too small.
			xmax = Math.max(kEpsilon, xmax - xmin);
			zmax = Math.max(kEpsilon, zmax - zmin);

			ext_x = xmax;
			ext_z = zmax;
		}

		float inv_exx = 1.0f / ext_x;
		float inv_exz = 1.0f / ext_z;

		int vi = 0;
		int ui = 0;
		for(int i=0;i< vertCount;i++)
		{
			float x = vertData[vi];
			float z = vertData[vi + 2];

			// Vertices are local to the plane's centre, so dividing by the extent and adding 0.5
			// maps -ext/2..ext/2 to 0..1. Example: with ext_x 2, x -1 gives u 0 and x 1 gives u 1.
			uvData[ui] = 0.5f + (x * inv_exx);
			uvData[ui + 1] = 0.5f + (z * inv_exz);

			vi += 3;
			ui += 2;
		}

		return uvData;
	}

	/**
	 * This is the shoelace formula, positive for the winding that turns from +x toward +z.
	 * Example: (0,0),(1,0),(1,1),(0,1) gives terms 0,1,1,0, so the area is 1. An empty array makes
	 * the modulo divide by zero and throw.
	 */
	static float polygonSignedAreaXZ(float[] vertData) {
		int vertCount = vertData.length / 3;

		float sum = 0;
		int vi0 = 0;
		for(int i=0;i< vertCount;i++)
		{
			int vi1 = (i + 1) % vertCount;

			float x0 = vertData[(vi0 * 3)];
			float z0 = vertData[(vi0 * 3) + 2];

			float x1 = vertData[(vi1 * 3)];
			float z1 = vertData[(vi1 * 3) + 2];

			sum += (x0 * z1) - (x1 * z0);

			vi0 = vi1;
		}

		return sum * 0.5f;
	}

	/**
	 * Z component of (b - a) x (c - a). It is positive when c turns the same way as a
	 * positive-area polygon and zero when the three points are collinear.
	 */
	static float cross2D(float ax, float az, float bx, float bz, float cx, float cz) {
		return (bx - ax)*(cz - az) - (bz - az)*(cx - ax);
	}

	/**
	 * This is a strict test: a point on an edge or within kEpsilon of one counts as outside. The
	 * triangle must have positive winding, or no point is ever inside.
	 */
	static boolean pointInTriangleXZ(float px, float pz, float ax, float az, float bx, float bz, float cx, float cz) {
		float c0 = cross2D(ax, az, bx, bz, px, pz);
		float c1 = cross2D(bx, bz, cx, cz, px, pz);
		float c2 = cross2D(cx, cz, ax, az, px, pz);

		return c0 > kEpsilon && c1 > kEpsilon && c2 > kEpsilon;
	}

	/**
	 * Ear-clipping triangulation of the polygon in the XZ plane. Returns null for null input or
	 * fewer than 3 vertices. If no ear can be found, for example when all remaining vertices are
	 * collinear, the loop stops and the result covers only the triangles found so far, possibly
	 * none. Indices are stored as short, so they stay exact only up to 32767.
	 */
	static short[] buildIndexArr(float[] vertData) {
		if(vertData == null)
		{
			return null;
		}

		int vertCount = vertData.length / 3;
		if(vertCount < 3)
		{
			return null;
		}

		float area = polygonSignedAreaXZ(vertData);
		boolean ccw = area > 0;

		// Vertices are listed so the polygon always has positive signed area, because the
		// convexity test below relies on that winding.
		ArrayList<Integer> remaining = new ArrayList<>(vertCount);
		if(ccw)
		{
			for(int i=0;i<vertCount;i++)
			{
				remaining.add(i);
			}
		}
		else
		{
			for(int i=vertCount-1;i>=0;i--)
			{
				remaining.add(i);
			}
		}

		{
			ArrayList<Short> indices = new ArrayList<>();

			boolean changed = true;
			while(remaining.size() >= 3 && changed)
			{
				changed = false;

				for(int i=0;i<remaining.size();i++)
				{
					int im = (remaining.size() + (i - 1)) % remaining.size();
					int i0_im = remaining.get(im);
					int i0_i = remaining.get(i);
					int i0_ip = remaining.get((i + 1) % remaining.size());

					float xm = vertData[(i0_im * 3)];
					float zm = vertData[(i0_im * 3) + 2];

					float x = vertData[(i0_i * 3)];
					float z = vertData[(i0_i * 3) + 2];

					float xp = vertData[(i0_ip * 3)];
					float zp = vertData[(i0_ip * 3) + 2];

					{
						// make sure (im)->(i)->(ip) is forming a valid convex angle.
						float c01_ip = cross2D(xm,zm, x,z, xp,zp);
						// Reflex and collinear corners (cross product at or below kEpsilon) are
						// skipped, so such a vertex is never clipped as an ear.
						if(c01_ip <= kEpsilon)
						{
							continue;
						}
					}

					// make sure (im)->(i)->(ip) is an 'ear'
					// we do this by checking agains ALL remaining vertices: ensures no single vertex will be located in the target-triangle.
					boolean valid = true;
					for(int j=0;j<remaining.size();j++)
					{
						int i0_j = remaining.get(j);
						if(i0_j != i0_im && i0_j != i0_i && i0_j != i0_ip) {
							float xj = vertData[(i0_j * 3)];
							float zj = vertData[(i0_j * 3) + 2];

							if(pointInTriangleXZ(xj,zj, xm,zm, x,z, xp,zp)) {
								valid = false;
								break;
							}
						}
					}

					if(valid)
					{
						// Triangles are emitted in the reverse of the positive winding used for
						// clipping.
						indices.add((short)i0_ip);
						indices.add((short)i0_i);
						indices.add((short)i0_im);

						// remaining holds Integer but i is an int, so this removes by position,
						// not by value. The break that follows restarts the scan because later
						// positions have shifted.
						remaining.remove(i); // we can safely remove the current vertex from the remaining set.

						changed = true;
						break;
					}
				}
			}

			short[] indexData = new short[indices.size()];
			for(int i=0;i<indices.size();i++)
			{
				indexData[i] = indices.get(i);
			}

			return indexData;
		}
	}

	/**
	 * Native callbacks
	 */

	public native void UpdateARAnchorNative(String id, int type, float[] modelMtxCW, float[] extXZ, float[] vertData, float[] normData, float[] uvData, short[] idxData);
	public native boolean RemoveARAnchorNative(String id);
	public native void SetCameraImageHardwareBufferNative(HardwareBuffer hwb, float[] quadUVs);
	public native void SetCameraDepthByteBufferNative(ByteBuffer byteBuffer, int width, int height, int pitch, int pixStride, int screenOrientation);
	public native void UpdateLightingMetaDataNative(long timestamp, float[] colourCorrection, float[] mainLightDir, float[] mainLightIN, float[] ambientSH);

	public native void onStopARCameraNative();

	/**
	 * Called when our parent activity is Resumed:
	 * 		* If an ARCore installation was requested, re-check it and start the AR Camera once it has succeeded.
	 */
	public void onResume() {

		// If we've requested AR Core to be installed/updated, we should start the
		// AR rendering if our last check of this was successful.
		if(m_requestingARCoreInstallation)
		{
			m_requestingARCoreInstallation = false;
			// Passing false re-checks the status without starting another install prompt.
			if(requestARCoreInstallation(false)) {
				setupCamera();
			}
		}
	}

	public void onDestroy() {
		destroySession();
	}

	/**
	 * Returns true if ARCore is installed; remembers when an installation has been requested.
	 */
	private boolean requestARCoreInstallation(boolean requestIfNotInstalled) {
		try {
			ArCoreApk.InstallStatus status = ArCoreApk.getInstance().requestInstall(m_activity, requestIfNotInstalled);
			switch (status) {
				case INSTALLED:
					return true;
				case INSTALL_REQUESTED:
					if (requestIfNotInstalled) {
						// The install flow takes over the activity, and onResume() resumes the
						// camera start from this flag.
						m_requestingARCoreInstallation = true;
					}
					return false;
			}
		}
		catch(Exception ex)
		{
			Log.e("ARCameraHandler", "Exception in 'requestARCoreInstallation()'", ex);
		}

		return false;
	}

	private boolean supportsHardwareBuffer() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1;
	}

	private boolean supportsARCore() {
		if(m_arCoreSupportQueried)
		{
			return m_arCoreSupported;
		}

		ArCoreApk.Availability availability = ArCoreApk.getInstance().checkAvailability(m_activity);
		// A transient result is not cached, so the next call queries again.
		if(availability.isTransient())
		{
			return false;
		}
		else
		{
			m_arCoreSupportQueried = true;
			m_arCoreSupported = availability.isSupported();
			return m_arCoreSupported;
		}
	}

	/**
	 * Determine if the Application hardware and software is compatible with the ARCore 'Camera' and Render library.
	 */
	public boolean isSupported() {
		return supportsHardwareBuffer() && supportsARCore();
	}

	/**
	 * The depth API is only supported on a subset of Android devices, so we'll want to check via the current ARCore 'Session'
	 */
	public boolean supportsDepthAPI()
	{
		if(m_session != null)
		{
			return m_session.isDepthModeSupported(Config.DepthMode.AUTOMATIC);
		}

		return false;
	}

	public enum PermissionState{
		kPermissionState_None,							// Application has not yet requested the permission for accessing the camera
		kPermissionState_Requesting,					// Application is currently requesting the camera permission.
		kPermissionState_Granted,						// Application has successfully obtained permission for accessing the device Camera.
		kPermissionState_Denied,						// Application has been previously denied permission to access the device Camera.
	}

	public PermissionState getPermissionState() {
		if(m_requestingPermission)
		{
			return PermissionState.kPermissionState_Requesting;
		}

		int permResult = m_context.checkSelfPermission(Manifest.permission.CAMERA);
		switch(permResult)
		{
			case PackageManager.PERMISSION_DENIED:
				if(m_permissionDenied)
				{
					return PermissionState.kPermissionState_Denied;
				}
				return PermissionState.kPermissionState_None;
			case PackageManager.PERMISSION_GRANTED:
				return PermissionState.kPermissionState_Granted;
		}

		// Should never get here.
		return PermissionState.kPermissionState_None;
	}

	private boolean hasCameraPermission() {
		return m_context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
	}

	private void requestCameraPermission(Runnable successAction) {
		if (hasCameraPermission()) {
			// With permission already held, the action runs on the calling thread. Otherwise it
			// runs from the permission callback.
			successAction.run();
			return;
		}

		m_requestingPermission = true;
		GameActivity.PermissionCallback callback = (permissions, grantResults) -> {
			m_requestingPermission = false;
			if (!m_activity.checkResultPermissions(grantResults)) {
				if (!m_activity.shouldShowRequestPermissionsRationale(permissions)) {
					// Only a denial with no rationale to show is remembered. Later requests then
					// go through the settings screen, and getPermissionState() reports Denied.
					m_permissionDenied = true;
				}
			} else if (successAction != null) {
				successAction.run();
			}
		};

		if(m_permissionDenied) {
			m_activity.runOnUiThread(() -> {
				// The permission was denied before, so it has to be granted through the settings.
				m_activity.requestPermissionsThroughSettings(new String[]{Manifest.permission.CAMERA}, callback);
			});
		}
		else
		{
			m_activity.runOnUiThread(() -> m_activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, callback));
		}
	}

	/**
	 * Add an AR-Scene image to our session db 'tracking list'
	 */
	public void registerARImageMarker(String anchorName, float physicalWidth, byte[] imageData) {
		m_arImageMarkers.add(new ARImageMarker(anchorName, physicalWidth, imageData));
	}

	// Requests the 'Camera Access' permission and installation of ARCore, then starts the camera.
	public void requestPermissionAndStartCamera() {
		if(isSupported() && !isActive()) {
			requestCameraPermission(() -> {
				if(requestARCoreInstallation(true))
				{
					setupCamera();
				}
			});
		}
	}

	private void setState(State state) {
		synchronized (this) {
			m_state = state;
		}
	}

	private State getState() {
		synchronized (this) {
			return m_state;
		}
	}

	private boolean createSession() {
		if(!isSupported() || !hasCameraPermission())
		{
			return false;
		}

		try
		{
			m_session = new Session(m_activity);
			m_config = new Config(m_session);
			m_imageDb = new AugmentedImageDatabase(m_session);

			// Add the registered image markers to the image database.
			if(!m_arImageMarkers.isEmpty()) {
				for(int i=0;i<m_arImageMarkers.size();i++)
				{
					ARImageMarker marker = m_arImageMarkers.get(i);
					Bitmap bitmap = BitmapFactory.decodeByteArray(marker.imageData, 0, marker.imageData.length);

					m_imageDb.addImage(marker.anchorName, bitmap, marker.physicalWidth);
				}
			}
			// Registered markers are consumed by this session. Markers added later are only picked
			// up by a session created after them, and destroySession() discards any still pending.
			m_arImageMarkers.clear();

			return true;
		}
		catch(Exception ex)
		{
			Log.e("ARCameraHandler", "Exception in 'createSession()'", ex);
			return false;
		}
	}

	private void destroySession() {
		if(m_session != null) {
			m_session.close();
			m_session = null;
		}

		if(m_config != null) {
			m_config = null;
		}

		if(m_imageDb != null)
		{
			m_imageDb = null;
		}

		m_arImageMarkers.clear();
	}

	private void setupCamera() {
		if(getState() != State.kState_Idle || !isSupported()) {
			return;
		}

		// Starting is set before the background work, so isActive() already returns true and a
		// second start request returns early.
		setState(State.kState_Starting);

		// Session creation and configuration run off the calling thread, and each call makes a new
		// executor, shut down once its one task is done. Any failure goes through stopCamera(),
		// which sees Starting and returns the state to Idle.
		ExecutorService setupExecutor = Executors.newSingleThreadExecutor();
		setupExecutor.execute(() -> {
			// Holding the handler's lock, so a stopCamera() from another thread waits for the setup.
			synchronized (ARCameraHandler.this) {
				// A stop that came before the lock leaves nothing to set up.
				if(getState() != State.kState_Starting) {
					return;
				}
				if(!createSession()) {
					stopCamera();
					return;
				}

				try
				{
					// Depth mode is only enabled when the session supports it.
					m_config.setDepthMode(supportsDepthAPI() ? Config.DepthMode.AUTOMATIC : Config.DepthMode.DISABLED);
					m_config.setFocusMode(Config.FocusMode.AUTO);
					m_config.setTextureUpdateMode(Config.TextureUpdateMode.EXPOSE_HARDWARE_BUFFER);
					m_config.setAugmentedImageDatabase(m_imageDb);

					// Choose the camera configuration closest to 1920x1080 at 30 fps.
					{
						CameraConfigFilter filter = new CameraConfigFilter(m_session);

						List<CameraConfig> camConfigList = m_session.getSupportedCameraConfigs(filter);
						if(camConfigList.isEmpty())
						{
							Log.w("ARCameraHandler", "No supported camera configurations found");
						}
						else {
							CameraConfig bestConfig = camConfigList.get(0);

							int bestScore = Integer.MAX_VALUE;
							for(CameraConfig config : camConfigList) {
								Size s = config.getTextureSize();

								int fps = config.getFpsRange().getUpper();

								// test to get as close to 1080 as we can.
								int score = (Math.abs(s.getWidth() - 1920) * 10000) + (Math.abs(s.getHeight() - 1080)) + (Math.abs(fps - 30) * 100);
								// Width is weighted 10000, fps 100 and height 1. Example: 1920x1080 at
								// 30 scores 0, 1920x1440 at 60 scores 360 + 3000 = 3360, and 1280x720
								// at 30 scores 6400360. Ties keep the earlier entry because the
								// comparison is strict.
								if (score < bestScore) {
									bestScore = score;
									bestConfig = config;
								}
							}

							// The camera config is applied before configure() and resume() below.
							m_session.setCameraConfig(bestConfig);
						}
					}

					m_config.setPlaneFindingMode(Config.PlaneFindingMode.HORIZONTAL_AND_VERTICAL);
					m_config.setLightEstimationMode(Config.LightEstimationMode.AMBIENT_INTENSITY);

					m_session.configure(m_config);
					m_session.resume();

					setState(State.kState_Running);
				}
				catch(Exception ex)
				{
					Log.e("ARCameraHandler", "Exception in 'setupCamera()'", ex);

					stopCamera();
				}
			}
		});
		setupExecutor.shutdown();
	}

	public synchronized void stopCamera() {
		if (!isActive()) {
			return;
		}

		setState(State.kState_Stopping);

		if(m_session != null) {
			m_session.pause();
		}

		// Plane IDs are cleared so a later session assigns new ones.
		m_planeIds.clear();

		destroySession();

		m_createAnchorSet.clear();
		m_createAnchorQueue.clear();
		m_destroyAnchorQueue.clear();

		onStopARCameraNative();

		setState(State.kState_Idle);
	}

	public boolean isActive() {
		switch (getState())
		{
			case kState_Starting:
			case kState_Running:
				return true;
		}

		return false;
	}

	private void setImageData(HardwareBuffer hwb) {
		SetCameraImageHardwareBufferNative(hwb, m_quadUVs);
	}

	private void setDepthData(@Nullable Image image, int screenRotation) {
		if(image != null)
		{
			Image.Plane plane = image.getPlanes()[0];

			ByteBuffer depthBB = plane.getBuffer();
			// Sets little-endian order for 16-bit reads through this buffer.
			depthBB.order(ByteOrder.LITTLE_ENDIAN);

			SetCameraDepthByteBufferNative(depthBB, image.getWidth(), image.getHeight(), plane.getRowStride(), plane.getPixelStride(), screenRotation);
		}
		else
		{
			SetCameraDepthByteBufferNative(null, 0,0, 0,0, 0);
		}
	}

	// returns one of the constants 'Surface.ROTATION_*'
	@SuppressWarnings("deprecation")
	int getDeviceRotation()
	{
		return m_activity.getWindowManager().getDefaultDisplay().getRotation();
	}

	public void update() {
		if(getState() != State.kState_Running)
		{
			return;
		}

		if(!supportsHardwareBuffer())
		{
			return;
		}

		try
		{
			int screenRotation = getDeviceRotation();
			// Display geometry is set before update() so this frame's transforms use the current
			// rotation and size.
			m_session.setDisplayGeometry(screenRotation, m_activity.getDisplayWidth(), m_activity.getDisplayHeight());

			Frame frame = m_session.update();
			Camera cam = frame.getCamera();

			// Get camera transform matrices once the frame has been updated (ready). The view
			// follows the device every frame; the projection and quad only change with the display.
			cam.getViewMatrix(m_viewMatrix, 0);
			if(frame.hasDisplayGeometryChanged())
			{
				cam.getProjectionMatrix(m_projMatrix, 0, 0.05f, 15000.0f);

				// kCameraCoords are the four NDC corners of a full-screen quad in triangle-strip
				// order. m_quadUVs receives the matching camera-texture coordinates in the same
				// order.
				frame.transformCoordinates2d(
						Coordinates2d.OPENGL_NORMALIZED_DEVICE_COORDINATES, kCameraCoords,
						Coordinates2d.TEXTURE_NORMALIZED, m_quadUVs
				);
			}

			// 'HardwareBuffer' based camera feed
			try (final HardwareBuffer hwb = frame.getHardwareBuffer()) {
				// The buffer is closed as soon as this call returns.
				setImageData(hwb);
			}
			catch(Exception ex)
			{
				// On failure the rest of the frame is skipped, including depth, lighting and
				// trackables.
				Log.e("ARCameraHandler", "Exception when accessing image hardware buffer", ex);
				return;
			}

			// Upload the Depth mapping for this frame.
			try (final Image depthImage = frame.acquireDepthImage16Bits()) {
				setDepthData(depthImage, screenRotation);
			}
			catch(final NotYetAvailableException | IllegalStateException ex)
			{
				// A null buffer with zero sizes tells the native side there is no depth image for
				// this frame, also when depth mode is disabled on a device without depth.
				setDepthData(null, 0);
			}

			// Publish important lighting information (used to 'match' applied lighting in the scene with the estimate real-world ambient light-sources).
			final LightEstimate lightEstimate = frame.getLightEstimate();
			if(lightEstimate.getState() == LightEstimate.State.VALID) {
				float[] lighting_colourCorrection = null;
				float[] lighting_mainLightDir = null;
				float[] lighting_mainLightIN = null;
				float[] ambientSH = null;
				long timestamp = lightEstimate.getTimestamp();
				boolean applyColourCorrection = true;

				switch(m_config.getLightEstimationMode())
				{
					case AMBIENT_INTENSITY: {
						break;
					}
					case ENVIRONMENTAL_HDR: {
						lighting_mainLightDir = lightEstimate.getEnvironmentalHdrMainLightDirection();
						lighting_mainLightIN = lightEstimate.getEnvironmentalHdrMainLightIntensity();
						ambientSH = lightEstimate.getEnvironmentalHdrAmbientSphericalHarmonics(); // !! SH -> 'SphericalHarmonicCoeffs'

						{
							// The HDR cube-map is not used, but we must acquire and close the return images list.
							Image[] hdrCubeMap = lightEstimate.acquireEnvironmentalHdrCubeMap();
							if (hdrCubeMap != null) {
								for (int i = 0; i < 6; i++) {
									hdrCubeMap[i].close();
								}
							}
						}
						break;
					}
					default: {
						// With any other mode no colour correction is sent (null).
						applyColourCorrection = false;
						break;
					}
				}

				if (applyColourCorrection) {
					// Convert from Gamma to Linear space.
					float[] rawCC = new float[4];
					lightEstimate.getColorCorrection(rawCC, 0);

					rawCC[0] = (float) Math.pow(rawCC[0], 2.2);
					rawCC[1] = (float) Math.pow(rawCC[1], 2.2);
					rawCC[2] = (float) Math.pow(rawCC[2], 2.2);
					// Converts from gamma 2.2 to linear. The intensity is also divided by 0.18, so
					// a linear level of 0.18 becomes 1.0. Example: 0.5 gives 0.2176, then about
					// 1.209.
					rawCC[3] = (float) (Math.pow(rawCC[3], 2.2) / 0.18);

					lighting_colourCorrection = rawCC;
				}

				UpdateLightingMetaDataNative(timestamp, lighting_colourCorrection, lighting_mainLightDir, lighting_mainLightIN, ambientSH);
			}

			managePlacedAnchors(frame);

			// Publish Plane trackable state updates for the current frame.
			{
				float[] mtxBuffer = new float[16]; // re-usable matrix.
				float[] extBuffer = new float[2]; // re-usable ext XZ

				for (Plane plane : frame.getUpdatedTrackables(Plane.class)) {
					// Types without a mapping stay 0 and are treated as not trackable below, which
					// removes their ID if one was assigned.
					int planeType = 0;
					switch (plane.getType()) {
						case HORIZONTAL_UPWARD_FACING:
							planeType = 4;
							break;
						case VERTICAL:
							planeType = 8;
							break;
					}

					// Lost or merged planes are removed from the native side. m_planeIds keeps one
					// random ID per plane, so updates for the same plane reuse it.
					if ((plane.getTrackingState() == TrackingState.TRACKING && plane.getSubsumedBy() == null) && planeType != 0) {
						// Look-up the 'assigned' ID for this plane (or assign a new one if we haven't seen this one before).
						String trackId = m_planeIds.get(plane);
						if (trackId == null) {
							trackId = UUID.randomUUID().toString();
							m_planeIds.put(plane, trackId);
						}

						plane.getCenterPose().toMatrix(mtxBuffer, 0); // Center-Pose (with 'local' vertices)

						// Extents (length of the 'unit vectors' in each dimensions)
						extBuffer[0] = plane.getExtentX();
						extBuffer[1] = plane.getExtentZ();

						float[] vertData = buildPlaneVertArr(plane);

						UpdateARAnchorNative(trackId, planeType, mtxBuffer, extBuffer, vertData, buildPlaneNormArr(plane, vertData), buildPlaneUVArr(plane, vertData), buildIndexArr(vertData));
					} else {
						String id = m_planeIds.remove(plane);
						if (id != null) {
							RemoveARAnchorNative(id);
						}
					}
				}

				// AugmentedImage Tracker
				for (AugmentedImage img : frame.getUpdatedTrackables(AugmentedImage.class)) {
					// Only images with full tracking are published.
					if (img.getTrackingState() == TrackingState.TRACKING && img.getTrackingMethod() == AugmentedImage.TrackingMethod.FULL_TRACKING) {
						// The ID is the name given at registration. Images that leave full
						// tracking are not removed here.
						String trackId = img.getName();

						img.getCenterPose().toMatrix(mtxBuffer, 0);

						// Extents (length of the 'unit vectors' in each dimensions)
						extBuffer[0] = img.getExtentX();
						extBuffer[1] = img.getExtentZ();

						UpdateARAnchorNative(trackId, 2, mtxBuffer, extBuffer, null, null, null, null);
					}
				}
			}
		}
		catch(Exception ex)
		{
			Log.e("ARCameraHandler", "Exception in 'update()'", ex);
		}
	}

	void managePlacedAnchors(Frame currentFrame) {
		// Destroy anchors as soon as we can.
		while (!m_destroyAnchorQueue.isEmpty()) {
			// Detaching happens here, inside update(), rather than in destroyAnchor().
			Anchor anchor = m_destroyAnchorQueue.remove();
			anchor.detach();
		}

		// Hit-test coordinates are in pixels, so the centre is half the display size.
		float[] screenCentre = {m_activity.getDisplayWidth() * 0.5f, m_activity.getDisplayHeight() * 0.5f};

		// Create all of the queued anchors.
		while (!m_createAnchorQueue.isEmpty()) {
			// Each request is consumed once. If no suitable plane is hit at the screen centre, the
			// anchor is neither created nor retried.
			final String anchorId = m_createAnchorQueue.remove();
			m_createAnchorSet.remove(anchorId);

			// Currently using the 'screen centre' as our raycast origin/direction.
			HitResult targetHit = null;
			for (HitResult hit : currentFrame.hitTest(screenCentre[0], screenCentre[1])) {
				final Trackable trackable = hit.getTrackable();

				// Only accept tracked, non-subsumed planes that contain the hit pose.
				if (trackable instanceof Plane) {
					Plane plane = (Plane) trackable;

					if (plane.getTrackingState() == TrackingState.TRACKING && plane.getSubsumedBy() == null && plane.isPoseInPolygon(hit.getHitPose())) {
						targetHit = hit;
						break;
					}
				}
			}

			if (targetHit != null) {
				// Create an 'Anchor' at the hit position, upright and facing the camera.
				Pose worldPose = targetHit.getHitPose();
				Pose fixedPose = makeUprightFacingCameraPose(currentFrame, worldPose);

				Anchor anchor = createAnchor(m_session, fixedPose, targetHit.getTrackable());

				m_placedAnchors.put(anchorId, anchor);

				float[] anchorMtx = new float[16];
				anchor.getPose().toMatrix(anchorMtx, 0);

				UpdateARAnchorNative(anchorId, 1, anchorMtx, new float[]{0, 0}, null, null, null, null);
			}
		}
	}

	/**
	 * These return the internal arrays, not copies, so callers see later updates in place.
	 */
	public float[] getViewMatrix() { return m_viewMatrix; }
	public float[] getProjectionMatrix() {return m_projMatrix; }


	public void createAnchor(String anchorId) {
		// Re-requesting an ID replaces any placed anchor, and the set keeps a pending ID queued
		// only once.
		destroyAnchor(anchorId);

		if(m_createAnchorSet.add(anchorId)) {
			m_createAnchorQueue.add(anchorId);
		}
	}

	public boolean destroyAnchor(String anchorId) {
		// The native anchor is removed at once, while detaching waits for the next update(). A
		// pending creation request for this ID is not cancelled. Returns true only if an anchor
		// was placed.
		RemoveARAnchorNative(anchorId);

		Anchor anchor = m_placedAnchors.remove(anchorId);
		if (anchor != null) {
			m_destroyAnchorQueue.add(anchor);
			return true;
		}
		return false;
	}
}
