/*
 * Drives the mod's sky code outside the game. start() runs the mod's client initialiser. The
 * constructor puts a world and player into field_1687 and field_1724 of class_310.method_1551(),
 * where Astrocraft's getters read them, and hands the same world to a MixinWorldRenderer. render()
 * then calls that renderer's handlers by name through reflection in one fixed order, keeping each
 * result, or the shader colour each leaves in RenderSystem, in public fields that tests and main
 * read afterwards.
 */
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.mojang.blaze3d.systems.RenderSystem;

import mod.lwhrvw.astrocraft.Astrocraft;
import mod.lwhrvw.astrocraft.Star;
import mod.lwhrvw.astrocraft.mixin.MixinWorldRenderer;

import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_291;
import net.minecraft.class_293;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_5944;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.class_7833;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The start: plays the host around the mod. As Fabric Loader it starts the mod; as Minecraft it
 * sets up the client, world and player, and, as Mixin would have merged MixinWorldRenderer into
 * WorldRenderer, calls its handlers in the order and with the arguments of vanilla renderSky.
 * Arguments: time of day in ticks (default 18000), optional player x z, optional "spyglass".
 */
public class SkyFrame
{
    /**
     * Every handler runs on this one instance, so what it keeps between calls, such as the star
     * buffer in field_4113, carries over from one render() or buildStars() call on this frame to
     * the next.
     */
    public final MixinWorldRenderer renderer = new MixinWorldRenderer();
    public final class_638 world;
    /**
     * vanillaSkyAngle is world.method_30274 at tickDelta 0, and skyAngle is what
     * modifyTwilightColor returns for the same world; the twilight test compares the two.
     */
    public float vanillaSkyAngle;
    public float skyAngle;
    /**
     * RenderSystem.getShaderColor() as read right after the sun and the moon colour handlers,
     * before any later handler runs.
     */
    public float[] sunColor;
    public float[] moonColor;
    public int moonPhase;
    /**
     * Vertex arrays of the four corners that corners() emitted, in emission order; tests read
     * indices 0 to 2 as x, y, z.
     */
    public List<float[]> sunCorners;
    public List<float[]> moonCorners;
    /**
     * The entries that class_286.DRAWN gained while renderTextured ran, without the first one.
     */
    public List<class_287.class_7433> textured;
    /**
     * Results of getStarAngle and modifyStarDraw from the last render(), which tests compare with
     * the vanilla rotations and program.
     */
    public Matrix4f starMatrix;
    public class_5944 starProgram;

    /**
     * Must run before anything reads Astrocraft.CONFIG, since onInitializeClient sets it and then
     * loads the planets and stars.
     */
    public static void start()
    {
        new Astrocraft().onInitializeClient();
    }

    public SkyFrame(long timeOfDay, class_746 player)
    {
        // timeOfDay is in ticks, 24000 to a day as Astrocraft divides them; the second argument is
        // 0.0f.
        world = new class_638(timeOfDay, 0.0f);
        // Astrocraft.getWorldTime, getPhaseAngle, getLatitude and getSpyglassZoom read the world
        // and player back from these two fields, so constructing a frame changes what they see.
        class_310.method_1551().field_1687 = world;
        class_310.method_1551().field_1724 = player;
        try
        {
            // field_4085 is private in MixinWorldRenderer and is set by reflection, so the
            // handlers work on the same world object that Astrocraft reads.
            Field field = MixinWorldRenderer.class.getDeclaredField("field_4085");
            field.setAccessible(true);
            field.set(renderer, world);
        }
        catch (ReflectiveOperationException e)
        {
            // If the field is missing or can't be set, construction fails with an unchecked
            // exception rather than leaving the renderer without a world.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Invokes, on renderer, the first declared MixinWorldRenderer method whose name equals handler
     * and returns its result: null for void, boxed for primitives. Lookup is by name alone, so
     * args must fit that method's parameters, or Method.invoke throws an IllegalArgumentException
     * that passes through uncaught. Example: call("modifyMoonPhase", world) returns an Integer,
     * which render() unboxes.
     */
    public Object call(String handler, Object... args)
    {
        for (Method method : MixinWorldRenderer.class.getDeclaredMethods())
        {
            if (method.getName().equals(handler))
            {
                // Handlers may be private; setAccessible lets invoke reach them.
                method.setAccessible(true);
                try
                {
                    return method.invoke(renderer, args);
                }
                catch (InvocationTargetException e)
                {
                    // Unwraps the reflection wrapper so the failure carries the handler's own
                    // exception as its cause.
                    throw new IllegalStateException(e.getCause());
                }
                catch (IllegalAccessException e)
                {
                    throw new IllegalStateException(e);
                }
            }
        }
        // No method of that name exists; the message is the name that was asked for.
        throw new IllegalArgumentException(handler);
    }

    /**
     * Reads the buffer that renderer holds in its private field_4113 and returns its
     * getUploaded(), or null while no buffer is stored.
     */
    public class_287.class_7433 getStarBuffer()
    {
        try
        {
            Field field = MixinWorldRenderer.class.getDeclaredField("field_4113");
            field.setAccessible(true);
            class_291 starBuffer = (class_291) field.get(renderer);
            return starBuffer == null ? null : starBuffer.getUploaded();
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** Vanilla's renderStars, as WorldRenderer calls it to fill its star buffer. */
    public class_287.class_7433 buildStars()
    {
        // The handler gets the buffer from class_289.method_1348().method_1349() and is expected
        // to set its result on info; that value is returned as it stands.
        CallbackInfoReturnable<class_287.class_7433> info = new CallbackInfoReturnable<>();
        call("injectRenderStars", class_289.method_1348().method_1349(), info);
        return info.getReturnValue();
    }

    /**
     * Builds one textured quad through four position handlers named handler plus 1 to 4. Each gets
     * matrix and one corner (x, y, z) and returns a class_4588, which takes uv[i] and then
     * method_1344. k is half the side and y the height. Example: with "modifySunPosition", k 30
     * and y 100, it calls modifySunPosition1 with (-30, 100, -30) and uv (0, 0), then
     * modifySunPosition2 with (30, 100, -30).
     */
    private List<float[]> corners(String handler, class_287 buffer, Matrix4f matrix, float k, float y, float[][] uv)
    {
        // For y <= 0 each corner's z sign is flipped: the moon, with k 20 and y -100, starts at
        // (-20, -100, 20) where the sun starts at (-30, 100, -30).
        float[][] xz = y > 0 ? new float[][] {{-k, -k}, {k, -k}, {k, k}, {-k, k}} : new float[][] {{-k, k}, {k, k}, {k, -k}, {-k, -k}};
        // method_1328 is called before the four corners and method_1326 after them; only the
        // vertex list of what method_1326 returns is kept.
        buffer.method_1328(class_293.class_5596.field_27382, class_290.field_1585);
        for (int i = 0; i < 4; i++)
        {
            class_4588 vertex = (class_4588) call(handler + (i + 1), buffer, matrix, xz[i][0], y, xz[i][1]);
            vertex.method_22913(uv[i][0], uv[i][1]).method_1344();
        }
        return buffer.method_1326().vertices;
    }

    /** One pass of renderSky, as vanilla calls the mod's handlers. */
    public void render()
    {
        // Every handler in this pass gets tickDelta 0, the identity projection from new
        // Matrix4f(), a new camera and a fog runnable that does nothing.
        float tickDelta = 0.0f;
        class_4587 matrices = new class_4587();
        Matrix4f projection = new Matrix4f();
        class_4184 camera = new class_4184();
        Runnable fog = () -> { };
        class_287 buffer = class_289.method_1348().method_1349();

        // reloadStars runs before any other handler in the pass. The reload test shifts
        // CONFIG.updateOffset by updateTime before render() so that the buffer in field_4113 is
        // swapped here.
        call("reloadStars", new CallbackInfo());

        // The returned angle becomes skyAngle. The push before modifyTwilight and the pop after it
        // keep whatever that handler does to the stack out of the sun, moon and star transforms
        // built next.
        skyAngle = (float) call("modifyTwilightColor", world, tickDelta);
        matrices.method_22903();
        call("modifyTwilight", matrices, class_7833.field_40714.rotationDegrees(90.0f));
        matrices.method_22909();

        // vanillaSkyAngle is in turns: the stack turns -90 degrees about class_7833.field_40716,
        // then vanillaSkyAngle * 360 degrees about field_40714, so 0.25 turns adds 90 degrees.
        vanillaSkyAngle = world.method_30274(tickDelta);
        matrices.method_22903();
        matrices.method_22907(class_7833.field_40716.rotationDegrees(-90.0f));
        matrices.method_22907(class_7833.field_40714.rotationDegrees(vanillaSkyAngle * 360.0f));
        // sunMatrix comes from the stack entry that getSunAngle returns, and the moon's corners
        // below use it too.
        Matrix4f sunMatrix = ((class_4587.class_4665) call("getSunAngle", matrices)).method_23761();
        call("injectSunColor", matrices, projection, tickDelta, camera, false, fog, new CallbackInfo());
        // Read straight after injectSunColor, before the moon handler runs.
        sunColor = RenderSystem.getShaderColor();
        sunCorners = corners("modifySunPosition", buffer, sunMatrix, 30.0f, 100.0f, new float[][] {{0, 0}, {1, 0}, {1, 1}, {0, 1}});

        call("injectMoonColor", matrices, projection, tickDelta, camera, false, fog, new CallbackInfo());
        moonColor = RenderSystem.getShaderColor();
        // The phase picks a cell in a 4 by 2 grid of uv space: u0 = (phase % 4) / 4 and v0 =
        // (phase / 4) / 2, with integer division. Phase 5 gives u0 0.25 and v0 0.5, so the corner
        // uvs are (0.5, 1), (0.25, 1), (0.25, 0.5) and (0.5, 0.5).
        moonPhase = (int) call("modifyMoonPhase", world);
        float u0 = (moonPhase % 4) / 4.0f, v0 = (moonPhase / 4) / 2.0f;
        moonCorners = corners("modifyMoonPosition", buffer, sunMatrix, 20.0f, -100.0f,
                new float[][] {{u0 + 0.25f, v0 + 0.5f}, {u0, v0 + 0.5f}, {u0, v0}, {u0 + 0.25f, v0}});
        // DRAWN is cleared so that afterwards it holds only what renderTextured draws. The slice
        // is copied because subList is a view of DRAWN, which the next render() clears again.
        class_286.DRAWN.clear();
        buffer.method_1328(class_293.class_5596.field_27382, class_290.field_1585);
        call("renderTextured", buffer.method_1326());
        textured = new ArrayList<>(class_286.DRAWN.subList(1, class_286.DRAWN.size()));

        // Star brightness is max(0, -cos(2π · vanillaSkyAngle)) / 2, passed as all four
        // modifyStarColor arguments. It is 0 for angles 0 to 0.25 and 0.5 at angle 0.5; angle
        // 0.375 gives -cos(0.75π) ≈ 0.707, so about 0.354.
        float starBrightness = (float) Math.max(0.0, -Math.cos(vanillaSkyAngle * 2.0 * Math.PI)) * 0.5f;
        call("modifyStarColor", starBrightness, starBrightness, starBrightness, starBrightness);
        starMatrix = ((class_4587.class_4665) call("getStarAngle", matrices)).method_23761();
        starProgram = (class_5944) call("modifyStarDraw", matrices, projection, tickDelta, camera, false, fog);
        // Closes the push made before the sun rotation, so the stack ends as render() found it.
        matrices.method_22909();
    }

    /**
     * Formats the first three floats of a vertex, x y z, to one decimal.
     */
    private static String corner(float[] v)
    {
        return String.format("(%.1f %.1f %.1f)", v[0], v[1], v[2]);
    }

    public static void main(String[] args)
    {
        // Time in ticks comes first, 18000 when there are no arguments. spyglass is set when the
        // last argument is exactly "spyglass". x and z come from the second and third arguments
        // when there are more than two and the second isn't "spyglass". Example: "6000 12 -40
        // spyglass" gives time 6000, x 12, z -40 and spyglass on, while "6000 spyglass" gives x 0
        // and z 0.
        long time = args.length > 0 ? Long.parseLong(args[0]) : 18000;
        boolean spyglass = args.length > 0 && args[args.length - 1].equals("spyglass");
        class_746 player = args.length > 2 && !args[1].equals("spyglass")
                ? new class_746(Double.parseDouble(args[1]), Double.parseDouble(args[2]), spyglass) : new class_746(0, 0, spyglass);

        // start() precedes the frame so that CONFIG exists when render() runs.
        start();
        SkyFrame frame = new SkyFrame(time, player);
        frame.render();

        // Four vertices make one quad. The first getUnorderedLength entries of Star.getStars()
        // come from the planets list, and the rest are the loaded stars.
        class_287.class_7433 stars = frame.getStarBuffer();
        System.out.printf("observer %s, latitude %.2f, time %d (day %.2f)%n", Astrocraft.getObserver().getName(),
                Astrocraft.getLatitude(), time, Astrocraft.getWorldTime() / 24000.0);
        System.out.printf("star buffer: %d quads from %d planets and moons and %d stars%n", stars.vertices.size() / 4,
                Star.getUnorderedLength(), Star.getStars().size() - Star.getUnorderedLength());
        System.out.printf("textured bodies drawn: %d quads%n", frame.textured.size());
        System.out.println("sun corners: " + frame.sunCorners.stream().map(SkyFrame::corner).toList());
        System.out.println("moon corners: " + frame.moonCorners.stream().map(SkyFrame::corner).toList());
        System.out.printf("moon phase %d (angle %.1f)%n", frame.moonPhase, Astrocraft.getPhaseAngle());
        System.out.printf("sun colour %s, moon colour %s%n", Arrays.toString(frame.sunColor), Arrays.toString(frame.moonColor));
        System.out.printf("twilight sky angle %.4f (vanilla %.4f)%n", frame.skyAngle, frame.vanillaSkyAngle);
    }
}
