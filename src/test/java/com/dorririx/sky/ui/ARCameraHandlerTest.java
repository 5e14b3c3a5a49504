/*
 * Drives the AR camera handler owned by a Robolectric-built GameActivity through camera
 * permission, frame publishing, anchors and stopping, and reads what it sends to the engine as
 * text lines from an EngineLog. Each test gets a fresh activity in setUp. tearDown stops the
 * camera, closes the log and resets DeviceMotion, so that a moved device does not carry into the
 * next test. The helpers poll update() until lines arrive, then pull out single lines, bracketed
 * float lists and the lighting timestamp. The handler's static geometry helpers (polygon
 * triangulation, plane UVs and the upright pose) are checked directly on hand-built inputs.
 */
package com.dorririx.sky.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.dorririx.sky.EngineLog;
import com.dorririx.sky.GameActivity;
import com.dorririx.sky.R;
import com.google.ar.core.DeviceMotion;
import com.google.ar.core.Frame;
import com.google.ar.core.Plane;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

/**
 * The AR camera that GameActivity creates, on the ARCore stand-in, publishing to the engine.
 */
@RunWith(RobolectricTestRunner.class)
public class ARCameraHandlerTest
{
    private ActivityController<GameActivity> controller;
    private GameActivity activity;
    private ARCameraHandler camera;
    private EngineLog engine;

    @Before
    public void setUp()
    {
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        activity = controller.get();
        camera = activity.getARCameraHandler();
        // Later checks expect take() to return only the lines published since the previous take,
        // so each step's output is read on its own.
        engine = new EngineLog();
    }

    @After
    public void tearDown()
    {
        camera.stopCamera();
        engine.close();
        // DeviceMotion is static and shared by all tests, so without this reset the moveTo in the
        // first test would change where the camera starts in later ones.
        DeviceMotion.reset();
    }

    /** Calls update() until the camera runs and publishes a frame; returns what reached the engine. */
    private List<String> firstFrame() throws InterruptedException
    {
        // The camera starts asynchronously, so this polls for up to 500 rounds 10 ms apart (about
        // 5 s) before failing. The first non-empty take is the first published frame.
        for (int i = 0; i < 500; i++)
        {
            camera.update();
            List<String> lines = engine.take();
            if (!lines.isEmpty())
            {
                return lines;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("the camera did not start");
    }

    private static String line(List<String> lines, String prefix)
    {
        return lines.stream().filter(l -> l.startsWith(prefix)).findFirst().orElseThrow(() -> new AssertionError(prefix + " in " + lines));
    }

    /** The numbers of "name=[...]" in an engine line. */
    private static float[] floats(String line, String name)
    {
        // Skips past "name=[" (the name's length plus 2 characters) and keeps the text up to the
        // next ']'. For example "mtx=[1,0,2]" gives {1, 0, 2}. Only the first occurrence of the
        // name is read.
        String list = line.substring(line.indexOf(name + "=[") + name.length() + 2);
        String[] parts = list.substring(0, list.indexOf(']')).split(",");
        float[] values = new float[parts.length];
        for (int i = 0; i < parts.length; i++)
        {
            values[i] = Float.parseFloat(parts[i]);
        }
        return values;
    }

    private static long timestamp(List<String> lines)
    {
        String lighting = line(lines, "UpdateLighting ");
        // The number runs from just after "timestamp=" (10 characters) up to the first space after
        // it.
        return Long.parseLong(lighting.substring(lighting.indexOf("timestamp=") + 10, lighting.indexOf(' ', lighting.indexOf("timestamp="))));
    }

    @Test
    public void startedCameraPublishesFramesPlanesImagesAndAnchors() throws Exception
    {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        try (InputStream image = activity.getResources().openRawResource(R.drawable.account_google))
        {
            // The marker is registered before the camera starts, and the first-frame checks below
            // expect an anchor with id=poster.
            camera.registerARImageMarker("poster", 0.5f, image.readAllBytes());
        }
        camera.requestPermissionAndStartCamera();
        // isActive is already true here, although the frames themselves only appear later, through
        // firstFrame.
        assertTrue(camera.isActive());

        List<String> frame = firstFrame();
        assertEquals(ARCameraHandler.PermissionState.kPermissionState_Granted, camera.getPermissionState());
        // The config nearest 1920x1080 at 30 fps: its image size, and frames 1/30 s apart.
        String image = line(frame, "SetCameraImage ");
        assertTrue(image, image.startsWith("SetCameraImage 1920x1080 uvs=[0,0,1,0,0,1,1,1]"));
        assertEquals("SetCameraDepth buffer=null 0x0 pitch=0 pixStride=0 orientation=0", line(frame, "SetCameraDepth"));
        assertArrayEquals(new float[]{1, 1, 1, (float) (Math.pow(0.5, 2.2) / 0.18)}, floats(line(frame, "UpdateLighting"), "colourCorrection"), 1e-4f);
        String floor = line(frame, "UpdateARAnchor ");
        // A 4-point floor polygon gives 12 vertex and 12 normal floats (4 × 3), 8 UV floats (4 ×
        // 2) and 6 indices (2 triangles).
        assertTrue(floor, floor.contains(" type=4 ") && floor.endsWith("ext=[4,4] verts=12 norms=12 uvs=8 indices=6"));
        assertTrue(line(frame, "UpdateARAnchor id=poster ").contains(" type=2 "));

        camera.update();
        // One more update gives the next frame. At 30 fps the gap is 1,000,000,000 / 30 =
        // 33,333,333 ns by integer division.
        assertEquals(1_000_000_000L / 30, timestamp(engine.take()) - timestamp(frame));

        // An anchor where the screen centre meets the floor, 1.5 m ahead, upright and facing the camera.
        camera.createAnchor("a1");
        camera.update();
        float[] anchor = floats(line(engine.take(), "UpdateARAnchor id=a1 type=1 "), "mtx");
        // The matrix is column-major, so elements 12–14 hold the translation (0, 0, -1.5), and the
        // identity upper block is the upright orientation.
        assertArrayEquals(new float[]{1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, -1.5f, 1}, anchor, 1e-4f);

        assertTrue(camera.destroyAnchor("a1"));
        assertEquals(List.of("RemoveARAnchor id=a1"), engine.take());
        // Destroying an id that is no longer present returns false.
        assertFalse(camera.destroyAnchor("a1"));

        // The device rises from 1.5 m to 3 m: the next frame's view matrix moves with it.
        float[] view = camera.getViewMatrix().clone();
        DeviceMotion.moveTo(0, 3, 0);
        camera.update();
        // Elements 12–14 hold the view translation. It is linear in the camera position when the
        // orientation is unchanged, so moving from y = 1.5 to y = 3 doubles each term.
        assertArrayEquals(new float[]{2 * view[12], 2 * view[13], 2 * view[14]}, Arrays.copyOfRange(camera.getViewMatrix(), 12, 15), 1e-4f);
        // Drains this frame's lines, so the stop check below sees only what stopping publishes.
        engine.take();

        camera.stopCamera();
        assertTrue(engine.take().contains("onStopARCamera"));
        assertFalse(camera.isActive());
        camera.update();
        // A stopped camera publishes nothing on update.
        assertTrue(engine.take().isEmpty());
    }

    @Test
    public void deniedPermissionIsAskedAgainThroughSettings() throws Exception
    {
        camera.requestPermissionAndStartCamera();
        // Without the permission, starting asks for CAMERA and waits in the Requesting state.
        assertEquals(ARCameraHandler.PermissionState.kPermissionState_Requesting, camera.getPermissionState());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);

        // The recorded request code is passed back through the activity, which routes the denial
        // to the handler.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(ARCameraHandler.PermissionState.kPermissionState_Denied, camera.getPermissionState());
        assertFalse(camera.isActive());

        camera.requestPermissionAndStartCamera();
        // Once the permission is denied, a second start opens the app's details page in Settings
        // instead of asking again.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // No further start call is made: the pause and resume after granting is what brings the
        // camera up before firstFrame.
        controller.pause().resume();

        assertTrue(line(firstFrame(), "SetCameraImage ").startsWith("SetCameraImage 1920x1080"));
    }

    private static float signedArea(float[] v, short a, short b, short c)
    {
        // Uses x and z of each vertex (stride 3, y skipped), and halves the cross product to get a
        // signed triangle area.
        return ARCameraHandler.cross2D(v[a * 3], v[a * 3 + 2], v[b * 3], v[b * 3 + 2], v[c * 3], v[c * 3 + 2]) / 2;
    }

    /** A concave pentagon of area 8 (a notch at (2, 1)), listed both ways round, is cut into 3 triangles. */
    @Test
    public void triangulatesConcaveAndClockwisePolygons()
    {
        // The points in (x, z) are (0,0), (4,0), (4,3), (2,1), (0,3), all with y = 0. The shoelace
        // terms are 0 + 12 - 2 + 6 + 0 = 16, which halves to 8.
        float[] ccw = {0, 0, 0, 4, 0, 0, 4, 0, 3, 2, 0, 1, 0, 0, 3};
        float[] cw = new float[ccw.length];
        for (int i = 0; i < 5; i++)
        {
            // Vertex i of cw is vertex 4 - i of ccw, copied 3 floats at a time.
            System.arraycopy(ccw, (4 - i) * 3, cw, i * 3, 3);
        }
        for (float[] polygon : new float[][]{ccw, cw})
        {
            short[] indices = ARCameraHandler.buildIndexArr(polygon);
            assertEquals(9, indices.length);
            float area = 0;
            for (int t = 0; t < indices.length; t += 3)
            {
                float triangle = signedArea(polygon, indices[t], indices[t + 1], indices[t + 2]);
                // Every triangle has the same negative sign even for the reversed input, so the
                // output winding does not depend on the input's winding.
                assertTrue(triangle < 0);
                area += triangle;
            }
            assertEquals(-8, area, 1e-5);
        }
        // Two vertices (6 floats) cannot form a triangle, so no index array is returned.
        assertEquals(null, ARCameraHandler.buildIndexArr(new float[]{0, 0, 0, 1, 0, 0}));
    }

    @Test
    public void planeUVsFallBackToTheVertexBoundsWithoutExtents()
    {
        // The extents are 0 by 0, and the polygon is the square from -1 to 1.
        Plane plane = new Plane(Plane.Type.HORIZONTAL_UPWARD_FACING, new Pose(new float[3], new float[]{0, 0, 0, 1}),
                new float[]{-1, -1, 1, -1, 1, 1, -1, 1}, 0, 0);
        float[] vertices = ARCameraHandler.buildPlaneVertArr(plane);
        // UVs map the vertex bounds onto 0..1, so (-1,-1) becomes (0,0) and (1,1) becomes (1,1).
        assertArrayEquals(new float[]{0, 0, 1, 0, 1, 1, 0, 1}, ARCameraHandler.buildPlaneUVArr(plane, vertices), 1e-6f);
    }

    @Test
    public void uprightPoseFacesTheCameraAndDefaultsWhenStraightBelow()
    {
        Session session = new Session(activity);
        session.resume();
        // The display geometry is set before update() produces a frame.
        session.setDisplayGeometry(0, 320, 470);
        Frame frame = session.update();
        float[] m = new float[16];

        // The camera stands at (0, 1.5, 0): straight above this point.
        ARCameraHandler.makeUprightFacingCameraPose(frame, new Pose(new float[]{0, 0, 0}, new float[]{0.6f, 0, 0, 0.8f})).toMatrix(m, 0);
        assertArrayEquals(new float[]{1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1}, m, 1e-6f);

        // The camera is 1 m along +X of this point: a quarter turn about Y.
        ARCameraHandler.makeUprightFacingCameraPose(frame, new Pose(new float[]{-1, 0, 0}, new float[]{0, 0, 0, 1})).toMatrix(m, 0);
        // The third column, local +Z, is (1, 0, 0). It points from the pose towards the camera
        // horizontally, and the 1.5 m height difference is ignored.
        assertArrayEquals(new float[]{0, 0, -1, 0, 0, 1, 0, 0, 1, 0, 0, 0, -1, 0, 0, 1}, m, 1e-6f);
    }
}
