/*
 * Redirects and injections into renderSky and renderStars replace the vanilla star field with one
 * built from Star.getStars(), and with angledSky on they tilt the sun, moon and stars for the site
 * latitude and declination. renderNightSky fills the star vertex buffer and the textured list of
 * bodies big enough to draw as discs. reloadStars calls it at the head of renderSky when a reload
 * is pending, and injectRenderStars calls it whenever renderStars runs. During renderSky the last
 * moon vertex redirect stores moonMatrix, and renderTextured, which takes over a buffer draw, uses
 * that matrix and the textured list to draw planet and ring quads. Color injections dim the sun
 * and moon for eclipses and rain.
 */
package mod.lwhrvw.astrocraft.mixin;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.Random;

import mod.lwhrvw.astrocraft.Astrocraft;
import mod.lwhrvw.astrocraft.MathFuncs;
import mod.lwhrvw.astrocraft.Planet;
import mod.lwhrvw.astrocraft.Star;
import mod.lwhrvw.astrocraft.config.AstrocraftConfig;

import net.minecraft.class_243;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_291;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_5944;
import net.minecraft.class_638;
import net.minecraft.class_757;
import net.minecraft.class_761;
import net.minecraft.class_7833;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Besides its redirects, the class keeps state across frames: moonMatrix, textured and the
 * shadowed field_4113, which the methods below read and write in renderSky's call order.
 */
@Mixin(value = class_761.class, priority = 1)
public class MixinWorldRenderer {
    /**
     * Captured once when the class initializes, but its fields are read on every call, so setting
     * changes on this same object apply on the next frame or rebuild.
     */
    @Unique
    private static final AstrocraftConfig CONFIG = Astrocraft.CONFIG;

    /**
     * Scale the alpha of the vanilla stars by the configured base brightness.
     */
    @Redirect(method = "renderSky(Lnet/minecraft/client/util/math/MatrixStack;Lorg/joml/Matrix4f;FLnet/minecraft/client/render/Camera;ZLjava/lang/Runnable;)V", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/systems/RenderSystem;setShaderColor(FFFF)V", ordinal = 3))
    private void modifyStarColor(float r, float g, float b, float alpha) {
        // Only the alpha is scaled: alpha 0.8 with starBrightnessBase 0.5 gives 0.4, and a base of
        // 1 keeps the vanilla fade.
        RenderSystem.setShaderColor(r, g, b, alpha * CONFIG.starBrightnessBase);
    }

    /**
     * Inverse of the observer's solar distance, used by rotateSun to resize the sun quad; a
     * distance of 2 gives 0.5, halving its extent.
     */
    private double getSolarScale() {
        return 1.0 / Astrocraft.getObserver().getSolarDistance();
    }

    /**
     * Adjust the sun declination by the axial tilt, for Angled Sky.
     */
    private class_243 rotateSun(float x, float y, float z) {
        // x and z are scaled first and y is left as is, then the point is turned in the x-y plane
        // by the negated declination. At declination 0 only the scaling remains; at 90 it gives rx
        // = y and ry = -sx.
        double decRad = -Math.toRadians(Astrocraft.getSolarDeclination());
        double scale = getSolarScale();
        double sx = x * scale;
        double sz = z * scale;
        double rx = sx * Math.cos(decRad) - y * Math.sin(decRad);
        double ry = sx * Math.sin(decRad) + y * Math.cos(decRad);
        return new class_243(rx, ry, sz);
    }


    /**
     * The four sun redirects cover vertex calls 2 to 5 in renderSky, one per corner. Calls 2 and 4
     * negate z and calls 3 and 5 negate x before rotateSun, and the negated component stays in the
     * vertex that is written.
     */
    @Redirect(method = "renderSky(Lnet/minecraft/client/util/math/MatrixStack;Lorg/joml/Matrix4f;FLnet/minecraft/client/render/Camera;ZLjava/lang/Runnable;)V", at = @At(value = "INVOKE", target = "net/minecraft/client/render/BufferBuilder.vertex(Lorg/joml/Matrix4f;FFF)Lnet/minecraft/client/render/VertexConsumer;", ordinal = 2))
    private class_4588 modifySunPosition1(class_287 bufferBuilder, Matrix4f matrix, float x, float y, float z) {
        // The early return passes the vanilla vertex through untouched, so with angledSky off the
        // solar-distance scaling is skipped as well.
        if (!CONFIG.angledSky) return bufferBuilder.method_22918(matrix, x, y, z);
        class_243 vec = rotateSun(x, y, -z);
        return bufferBuilder.method_22918(matrix, (float) vec.method_10216(), (float) vec.method_10214(), (float) vec.method_10215());
    }

    @Redirect(method = "renderSky(Lnet/minecraft/client/util/math/MatrixStack;Lorg/joml/Matrix4f;FLnet/minecraft/client/render/Camera;ZLjava/lang/Runnable;)V", at = @At(value = "INVOKE", target = "net/minecraft/client/render/BufferBuilder.vertex(Lorg/joml/Matrix4f;FFF)Lnet/minecraft/client/render/VertexConsumer;", ordinal = 3))
    private class_4588 modifySunPosition2(class_287 bufferBuilder, Matrix4f matrix, float x, float y, float z) {
        if (!CONFIG.angledSky) return bufferBuilder.method_22918(matrix, x, y, z);
        class_243 vec = rotateSun(-x, y, z);
        return bufferBuilder.method_22918(matrix, (float) vec.method_10216(), (float) vec.method_10214(), (float) vec.method_10215());
    }

    @Redirect(method = "renderSky(Lnet/minecraft/client/util/math/MatrixStack;Lorg/joml/Matrix4f;FLnet/minecraft/client/render/Camera;ZLjava/lang/Runnable;)V", at = @At(value = "INVOKE", target = "net/minecraft/client/render/BufferBuilder.vertex(Lorg/joml/Matrix4f;FFF)Lnet/minecraft/client/render/VertexConsumer;", ordinal = 4))
    private class_4588 modifySunPosition3(class_287 bufferBuilder, Matrix4f matrix, float x, float y, float z) {
        if (!CONFIG.angledSky) return bufferBuilder.method_22918(matrix, x, y, z);
        class_243 vec = rotateSun(x, y, -z);
        return bufferBuilder.method_22918(matrix, (float) vec.method_10216(), (float) vec.method_10214(), (float) vec.method_10215());
    }

    @Redirect(method = "renderSky(Lnet/minecraft/client/util/math/MatrixStack;Lorg/joml/Matrix4f;FLnet/minecraft/client/render/Camera;ZLjava/lang/Runnable;)V", at = @At(value = "INVOKE", target = "net/minecraft/client/render/BufferBuilder.vertex(Lorg/joml/Matrix4f;FFF)Lnet/minecraft/client/render/VertexConsumer;", ordinal = 5))
    private class_4588 modifySunPosition4(class_287 bufferBuilder, Matrix4f matrix, float x, float y, float z) {
        if (!CONFIG.angledSky) return bufferBuilder.method_22918(matrix, x, y, z);
        class_243 vec = rotateSun(-x, y, z);
        return bufferBuilder.method_22918(matrix, (float) vec.method_10216(), (float) vec.method_10214(), (float) vec.method_10215());
    }

    /**
     * Adjust moon phase declination and phase for Angled Sky.
     */

    private class_243 rotateMoon(float x, float y, float z) {
        // Order matters: the disc is scaled by getLunarScale, tilted by the lunar declination in
        // the x-y plane, and only then turned about the X axis by the phase angle. At phase 180
        // the last step gives ry = -py and rz = -sz.
        double phaseRad = Math.toRadians(Astrocraft.getPhaseAngle());
        double relRad = -Math.toRadians(Astrocraft.getLunarDeclination());

        double scale = Astrocraft.getLunarScale();
        double sx = x * scale;
        double sz = z * scale;

        double px = sx * Math.cos(relRad) - y * Math.sin(relRad);
        double py = sx * Math.sin(relRad) + y * Math.cos(relRad);

        // Rotate moon around the X axis for phase
        double ry = py * Math.cos(phaseRad) - sz * Math.sin(phaseRad);
        double rz = py * Math.sin(phaseRad) + sz * Math.cos(phaseRad);

        // px comes straight from the declination step, because the phase rotation is about the X
        // axis and leaves x alone.
        return new class_243(px, ry, rz);

    }

    /**
     * Compute the moon phase from the configured month length.
     */
    @Redirect(method = "renderSky(Lnet/minecraft/client/util/math/MatrixStack;Lorg/joml/Matrix4f;FLnet/minecraft/client/render/Camera;ZLjava/lang/Runnable;)V", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/world/ClientWorld;getMoonPhase()I "))
    private int modifyMoonPhase(class_638 world) {
        double monthLength = CONFIG.monthLength;
        // A month length within 1e-5 of zero becomes -1, so the divisor below is never near zero;
        // the phase then steps backward one eighth per day.
        if (monthLength < 1e-5 && monthLength > -1e-5) {
            monthLength = -1;
        }
        // Scales the value from method_30271 to eighths of a month. The +0.5 rounds to the nearest
        // phase, and floorMod keeps negative values from a negative month length in 0..7.
        // Example: 72000 with monthLength 8 gives 72000*8/192000 = 3.0, then 3.5, floored to 3.
        return Math.floorMod((long) Math.floor(world.method_30271() * 8L / (monthLength * 24000) + 0.5), 8);
    }


    /**
     * The moon redirects cover vertex calls 6 to 9 and follow the sun's pattern of negating z,
     * then x, before rotateMoon. As with the sun, the disabled path also skips the lunar scale.
     */
    @Redirect(method = "renderSky(Lnet/minecraft/client/util/math/MatrixStack;Lorg/joml/Matrix4f;FLnet/minecraft/client/render/Camera;ZLjava/lang/Runnable;)V", at = @At(value = "INVOKE", target = "net/minecraft/client/render/BufferBuilder.vertex(Lorg/joml/Matrix4f;FFF)Lnet/minecraft/client/render/VertexConsumer;", ordinal = 6))
    private class_4588 modifyMoonPosition1(class_287 bufferBuilder, Matrix4f matrix, float x, float y, float z) {
        if (!CONFIG.angledSky) return bufferBuilder.method_22918(matrix, x, y, z);
        class_243 vec = rotateMoon(x, y, -z);
        return bufferBuilder.method_22918(matrix, (float) vec.method_10216(), (float) vec.method_10214(), (float) vec.method_10215());
    }

    @Redirect(method = "renderSky(Lnet/minecraft/client/util/math/MatrixStack;Lorg/joml/Matrix4f;FLnet/minecraft/client/render/Camera;ZLjava/lang/Runnable;)V", at = @At(value = "INVOKE", target = "net/minecraft/client/render/BufferBuilder.vertex(Lorg/joml/Matrix4f;FFF)Lnet/minecraft/client/render/VertexConsumer;", ordinal = 7))
    private class_4588 modifyMoonPosition2(class_287 bufferBuilder, Matrix4f matrix, float x, float y, float z) {
        if (!CONFIG.angledSky) return bufferBuilder.method_22918(matrix, x, y, z);
        class_243 vec = rotateMoon(-x, y, z);
        return bufferBuilder.method_22918(matrix, (float) vec.method_10216(), (float) vec.method_10214(), (float) vec.method_10215());
    }

    /**
     * Matrix from the last moon vertex call. modifyMoonPosition4 writes it every frame and
     * renderTextured reads it, so textured bodies share the moon's transform.
     */
    @Unique
    Matrix4f moonMatrix;

    @Redirect(method = "renderSky(Lnet/minecraft/client/util/math/MatrixStack;Lorg/joml/Matrix4f;FLnet/minecraft/client/render/Camera;ZLjava/lang/Runnable;)V", at = @At(value = "INVOKE", target = "net/minecraft/client/render/BufferBuilder.vertex(Lorg/joml/Matrix4f;FFF)Lnet/minecraft/client/render/VertexConsumer;", ordinal = 8))
    private class_4588 modifyMoonPosition3(class_287 bufferBuilder, Matrix4f matrix, float x, float y, float z) {
        if (!CONFIG.angledSky) return bufferBuilder.method_22918(matrix, x, y, z);
        class_243 vec = rotateMoon(x, y, -z);
        return bufferBuilder.method_22918(matrix, (float) vec.method_10216(), (float) vec.method_10214(), (float) vec.method_10215());
    }

    @Redirect(method = "renderSky(Lnet/minecraft/client/util/math/MatrixStack;Lorg/joml/Matrix4f;FLnet/minecraft/client/render/Camera;ZLjava/lang/Runnable;)V", at = @At(value = "INVOKE", target = "net/minecraft/client/render/BufferBuilder.vertex(Lorg/joml/Matrix4f;FFF)Lnet/minecraft/client/render/VertexConsumer;", ordinal = 9))
    private class_4588 modifyMoonPosition4(class_287 bufferBuilder, Matrix4f matrix, float x, float y, float z) {
        // The moon's matrix is captured on both paths. renderTextured uses it to place the
        // textured bodies and draws none until it has been set at least once.
        moonMatrix = matrix;
        if (!CONFIG.angledSky) return bufferBuilder.method_22918(matrix, x, y, z);
        class_243 vec = rotateMoon(-x, y, z);
        return bufferBuilder.method_22918(matrix, (float) vec.method_10216(), (float) vec.method_10214(), (float) vec.method_10215());
    }

    /**
     * Adjust the sun and star position by latitudinal angle.
     */

    private void adjust(class_4587 matrices, boolean inverse) {
        // Both branches read the sky angle at tick delta 0 rather than the frame's tickDelta, so
        // both sides of the bracket use the same angle.
        if (inverse) {
            matrices.method_22907(class_7833.field_40713.rotationDegrees(field_4085.method_30274(0.0F) * 360.0F));
            matrices.method_22907(class_7833.field_40715.rotationDegrees(-90.0F));
        } else {
            matrices.method_22907(class_7833.field_40716.rotationDegrees(-90.0F));
            matrices.method_22907(class_7833.field_40714.rotationDegrees(field_4085.method_30274(0.0F) * 360.0F));
        }
    }

    /**
     * Example: latitude 40 inserts a -40 degree turn about field_40714 between adjust(true) and
     * adjust(false), so the tilt is taken in the frame those rotations set up.
     */
    private void applyLatitude(class_4587 matrices) {
        double latitude = Astrocraft.getLatitude();

        adjust(matrices, true);

        matrices.method_22907(class_7833.field_40714.rotationDegrees(-(float)latitude));
        adjust(matrices, false);
    }

    /**
     * Takes the place of the peek used for the sun draw. The tilt is added after method_22903, the
     * entry is read, and method_22909 follows, so only the returned entry carries the tilt.
     */
    @Redirect(method = "renderSky(Lnet/minecraft/client/util/math/MatrixStack;Lorg/joml/Matrix4f;FLnet/minecraft/client/render/Camera;ZLjava/lang/Runnable;)V", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/util/math/MatrixStack;peek()Lnet/minecraft/client/util/math/MatrixStack$Entry;", ordinal = 2))
    private class_4587.class_4665 getSunAngle(class_4587 matrices) {
        if (!CONFIG.angledSky) return matrices.method_23760();
        matrices.method_22903();
        applyLatitude(matrices);
        class_4587.class_4665 entry = matrices.method_23760();
        matrices.method_22909();
        return entry;
    }

    /**
     * Same steps as getSunAngle, applied to the star peek, so the sun and the stars get the same
     * latitude tilt and stay aligned.
     */
    @Redirect(method = "renderSky(Lnet/minecraft/client/util/math/MatrixStack;Lorg/joml/Matrix4f;FLnet/minecraft/client/render/Camera;ZLjava/lang/Runnable;)V", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/util/math/MatrixStack;peek()Lnet/minecraft/client/util/math/MatrixStack$Entry;", ordinal = 3))
    private class_4587.class_4665 getStarAngle(class_4587 matrices) {
        if (!CONFIG.angledSky) return matrices.method_23760();
        matrices.method_22903();
        applyLatitude(matrices);
        class_4587.class_4665 entry = matrices.method_23760();
        matrices.method_22909();
        return entry;
    }

    /**
     * Adjust the sunrise and sunset time of the fading colors around the horizon, to account for site latitude.
     */

    @Redirect(method = "renderSky(Lnet/minecraft/client/util/math/MatrixStack;Lorg/joml/Matrix4f;FLnet/minecraft/client/render/Camera;ZLjava/lang/Runnable;)V", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/util/math/MatrixStack;multiply(Lorg/joml/Quaternionf;)V", ordinal = 0))
    private void modifyTwilight(class_4587 matrices, Quaternionf quaternion) {
        if (CONFIG.angledSky) {
            // Example: yearLength 8 at world time 48000 gives sun = 90, so dec reaches the full
            // -23.45; at time 0 or 96000 it is 0.
            double MAX_DECLINATION = -23.45f;
            double sun = 360.0 * Astrocraft.getWorldTime() / 24000.0 / CONFIG.yearLength;
            double dec = MAX_DECLINATION * Math.sin(Math.toRadians(sun));
            double lat = Astrocraft.getLatitude();
            // Sunrise hour angle from cos H = -tan(lat)·tan(dec), less 90. Example: lat 45, dec
            // -23.45 gives acos(0.434) = 64.3, so -25.7 degrees. At lat 0 it is 0. In polar day or
            // night the cosine passes ±1 and is held there.
            double sunrise = Math.toDegrees(Math.acos(MathFuncs.clamp(-Math.tan(Math.toRadians(lat)) * Math.tan(Math.toRadians(dec)), -1.0, 1.0))) - 90.0;
            // The sunrise turn is applied before the original quaternion. With angledSky off only
            // the original rotation is applied.
            matrices.method_22907(class_7833.field_40714.rotationDegrees((float) sunrise));
        }
        matrices.method_22907(quaternion);
    }

    @Redirect(method = "renderSky(Lnet/minecraft/client/util/math/MatrixStack;Lorg/joml/Matrix4f;FLnet/minecraft/client/render/Camera;ZLjava/lang/Runnable;)V", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/world/ClientWorld;getSkyAngle(F)F", ordinal = 0))
    private float modifyTwilightColor(class_638 world, float tickDelta) {
        // The twilight color now reads Astrocraft.getSolarAltitude in place of the world's sky
        // angle, so it tracks the same value the mod uses for the sun.
        return Astrocraft.getSolarAltitude(world, tickDelta);
    }

    @Redirect(method = "renderSky(Lnet/minecraft/client/util/math/MatrixStack;Lorg/joml/Matrix4f;FLnet/minecraft/client/render/Camera;ZLjava/lang/Runnable;)V", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/render/GameRenderer;getPositionProgram()Lnet/minecraft/client/gl/ShaderProgram;"))
    private class_5944 modifyStarDraw(class_4587 matrices, Matrix4f projectionMatrix, float tickDelta, class_4184 camera, boolean flag, Runnable runnable) {
        // This star draw takes its shader program from class_757.method_34540 instead of the
        // position program; the captured renderSky arguments go unused.
        return class_757.method_34540();
    }

    /**
     * Plug the custom rendering routine.
     */
    @Inject(method = "renderSky(Lnet/minecraft/client/util/math/MatrixStack;Lorg/joml/Matrix4f;FLnet/minecraft/client/render/Camera;ZLjava/lang/Runnable;)V", at = @At("HEAD"))
    private void reloadStars(CallbackInfo info) {
        // Only a pending reload rebuilds the buffer; otherwise the buffer from the last build is
        // drawn again each frame.
        if (Astrocraft.shouldReloadStars()) {
            // Data is loaded before renderNightSky runs, so the new vertices and the textured list
            // both come from the fresh data.
            Astrocraft.loadRenderData();

            class_289 tess = class_289.method_1348();
            class_287 builder = tess.method_1349();

            // Runs at the head of renderSky, so a rebuild is visible the same frame.
            // renderNightSky also refills textured. The old buffer is closed first.
            if (this.field_4113 != null) this.field_4113.close();
            this.field_4113 = new class_291(class_291.class_8555.field_44794);
            class_287.class_7433 builtBuffer = renderNightSky(builder);
            this.field_4113.method_1353();
            this.field_4113.method_1352(builtBuffer);
            class_291.method_1354();
        }
    }

    /**
     * Replace the vanilla star generation with the custom night sky.
     */
    @Inject(method = "renderStars(Lnet/minecraft/client/render/BufferBuilder;)Lnet/minecraft/client/render/BufferBuilder$BuiltBuffer;", at = @At("HEAD"), cancellable = true)
    private void injectRenderStars(class_287 builder, CallbackInfoReturnable<class_287.class_7433> info) {
        // Cancels vanilla star generation and returns the custom buffer, so each renderStars call
        // also refills textured through renderNightSky.
        info.setReturnValue(renderNightSky(builder));
    }

    /**
     * Star buffer shadowed from the renderer; reloadStars closes it and puts a freshly built one
     * in its place.
     */
    @Shadow
    private class_291 field_4113;

    /**
     * World shadowed from the renderer, read here for the rain fade (method_8430), the phase count
     * and the angle in adjust (method_30274).
     */
    @Shadow
    private class_638 field_4085;

    /**
     * Do the moon uneclipse and moon new effects.
     */
    @Inject(method = "renderSky(Lnet/minecraft/client/util/math/MatrixStack;Lorg/joml/Matrix4f;FLnet/minecraft/client/render/Camera;ZLjava/lang/Runnable;)V", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/systems/RenderSystem;setShaderTexture(ILnet/minecraft/util/Identifier;)V", ordinal = 1))
    private void injectMoonColor(class_4587 matrices, Matrix4f projectionMatrix, float tickDelta, class_4184 camera, boolean flag, Runnable runnable, CallbackInfo info) {
        // The tinted moon is drawn only for an observer named Earth with moonMode off. Any other
        // case sets all channels and alpha to 0, so the vanilla moon draws with zero color and
        // alpha.
        if (Astrocraft.getObserver().getName().equals("Earth") && !CONFIG.moonMode) {
            AstrocraftConfig.Color color = new AstrocraftConfig.Color(255, 255, 255, 1.0f);
            float rainGradient = 1.0f - this.field_4085.method_8430(tickDelta);
            // Phase 4 is the one hideNewMoon acts on. It is tinted by 1 minus the solar uneclipsed
            // value, with green divided by 1.61 and blue by 2. Solar uneclipsed 0.2 gives factors
            // 0.8, about 0.50 and 0.4.
            if (CONFIG.hideNewMoon && modifyMoonPhase(field_4085) == 4) {
                float uneclipsed = Astrocraft.getSolarUneclipsed();
                float red = color.getRed() * (1.0f - uneclipsed);
                float green = color.getGreen() * (1.0f - uneclipsed) / 1.61f;
                float blue = color.getBlue() * (1.0f - uneclipsed) / 2.0f;
                // Alpha fades with rain: a rain gradient of 0.25 with base alpha 1 gives 0.75.
                RenderSystem.setShaderColor(red, green, blue, color.alpha * rainGradient);
            }
            else {
                // Do simple logic for eclipses.
                float uneclipsed = Astrocraft.getLunarUneclipsed();
                // Each factor is clamped: red to 0.5..1 of 1.2u, green to 0.1..1 of 1.1u, and blue
                // only capped at 1. u 0.5 gives 0.6, 0.55 and 0.5, while u 0 gives 0.5, 0.1 and 0,
                // leaving the moon dark red.
                float red = color.getRed() * (float)Math.max(Math.min(uneclipsed * 1.2, 1.0), 0.5);
                float green = color.getGreen() * Math.max(Math.min(uneclipsed * 1.1f, 1.0f), 0.1f);
                float blue = color.getBlue() * Math.min(uneclipsed * 1.0f, 1.0f);

                RenderSystem.setShaderColor(red, green, blue, color.alpha * rainGradient);
            }
        } else {
            RenderSystem.setShaderColor(0.0f, 0.0f, 0.0f, 0.0f);
        }
    }

    /**
     * Do the sun dim effect.
     */
    @Inject(method = "renderSky(Lnet/minecraft/client/util/math/MatrixStack;Lorg/joml/Matrix4f;FLnet/minecraft/client/render/Camera;ZLjava/lang/Runnable;)V", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/systems/RenderSystem;setShaderTexture(ILnet/minecraft/util/Identifier;)V", ordinal = 0))
    private void injectSunColor(class_4587 matrices, Matrix4f projectionMatrix, float tickDelta, class_4184 camera, boolean flag, Runnable runnable, CallbackInfo info) {
        // The sun is tinted grey by its uneclipsed fraction, and alpha fades with rain: uneclipsed
        // 0.3 with a rain gradient of 0.5 gives color 0.3 and alpha 0.5.
        float rainGradient = 1.0f - this.field_4085.method_8430(tickDelta);
        float uneclipsed = Astrocraft.getSolarUneclipsed();
        RenderSystem.setShaderColor(uneclipsed, uneclipsed, uneclipsed, rainGradient);
    }

    /**
     * Hook into the star model renderer.
     */
    @Redirect(method = "renderSky(Lnet/minecraft/client/util/math/MatrixStack;Lorg/joml/Matrix4f;FLnet/minecraft/client/render/Camera;ZLjava/lang/Runnable;)V", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/render/BufferRenderer;drawWithGlobalProgram(Lnet/minecraft/client/render/BufferBuilder$BuiltBuffer;)V", ordinal = 2))
    public void renderTextured(class_287.class_7433 oldBuffer) {
        /* Render the vanilla stars. */
        class_286.method_43433(oldBuffer);

        // The displaced draw of oldBuffer above always runs, so the star field appears even when
        // the return below skips the textured bodies.
        class_289 tess = class_289.method_1348();
        class_287 bufferBuilder = tess.method_1349();

        if (moonMatrix == null) return;

        class_2960 planetTexture = new class_2960("astrocraft", "textures/planets.png");
        class_2960 ringTexture = new class_2960("astrocraft", "textures/rings.png");

        for (Star star : textured) {
            // The atlas has 8 columns by 8 rows: the column is the phase index mod 8 and the row
            // is the texture index. Phase 3 with texture 2 gives u 0.375..0.5 and v 0.25..0.375; a
            // texture index above 7 falls past v = 1.
            int phaseColumn = star.getPhaseIndex() % 8;
            int textureRow = star.getTextureIndex();

            float u0 = phaseColumn / 8f;
            float v0 = textureRow / 8f;
            float u1 = (phaseColumn + 1) / 8f;
            float v1 = (textureRow + 1) / 8f;

            // The square root lifts faint bodies and the clamp bounds the result: effective
            // brightness 0.04 gives 0.2, 0.0001 hits the 0.025 floor, and anything above 1 stays
            // at 1.
            float brightness = (float)MathFuncs.clamp(MathFuncs.sqrt(star.getEffectiveBrightness()), 0.025, 1.0);
            float r = (float)star.getRed() * brightness;
            float g = (float)star.getGreen() * brightness;
            float b = (float)star.getBlue() * brightness;

            // Alpha is 1 minus the rain gradient at tick delta 0, the same for every body drawn
            // this frame.
            float clearness = 1.0f - field_4085.method_8430(0.0f);

            RenderSystem.setShaderTexture(0, planetTexture);
            RenderSystem.setShaderColor(r, g, b, clearness);

            // Corners come from Star.getVertex with half the scaled true diameter. That is the
            // same size renderNightSky uses for its claim radius, before the 0.3 factor.
            class_243 v0Pos = star.getVertex(star, 0, CONFIG.baseSize * star.getTrueDiameter() / 2.0);
            class_243 v1Pos = star.getVertex(star, 1, CONFIG.baseSize * star.getTrueDiameter() / 2.0);
            class_243 v2Pos = star.getVertex(star, 2, CONFIG.baseSize * star.getTrueDiameter() / 2.0);
            class_243 v3Pos = star.getVertex(star, 3, CONFIG.baseSize * star.getTrueDiameter() / 2.0);

            // The corners take the UVs (u1,v0), (u1,v1), (u0,v1), (u0,v0) in vertex order. Each
            // quad is drawn at once with method_43433, so the next texture bind does not affect
            // it.
            bufferBuilder.method_1328(class_293.class_5596.field_27382, class_290.field_1585);
            bufferBuilder.method_22918(moonMatrix, (float) v0Pos.field_1352, (float) v0Pos.field_1351, (float) v0Pos.field_1350).method_22913(u1, v0).method_1344();
            bufferBuilder.method_22918(moonMatrix, (float) v1Pos.field_1352, (float) v1Pos.field_1351, (float) v1Pos.field_1350).method_22913(u1, v1).method_1344();
            bufferBuilder.method_22918(moonMatrix, (float) v2Pos.field_1352, (float) v2Pos.field_1351, (float) v2Pos.field_1350).method_22913(u0, v1).method_1344();
            bufferBuilder.method_22918(moonMatrix, (float) v3Pos.field_1352, (float) v3Pos.field_1351, (float) v3Pos.field_1350).method_22913(u0, v0).method_1344();

            class_286.method_43433(bufferBuilder.method_1326());

            // The ring quad reuses the same corners and the color still set, but samples the whole
            // ring texture from 0 to 1 instead of one atlas cell.
            if (star.hasRings()) {
                RenderSystem.setShaderTexture(0, ringTexture);
                bufferBuilder.method_1328(class_293.class_5596.field_27382, class_290.field_1585);
                bufferBuilder.method_22918(moonMatrix, (float) v0Pos.field_1352, (float) v0Pos.field_1351, (float) v0Pos.field_1350).method_22913(1.0f, 0.0f).method_1344();
                bufferBuilder.method_22918(moonMatrix, (float) v1Pos.field_1352, (float) v1Pos.field_1351, (float) v1Pos.field_1350).method_22913(1.0f, 1.0f).method_1344();
                bufferBuilder.method_22918(moonMatrix, (float) v2Pos.field_1352, (float) v2Pos.field_1351, (float) v2Pos.field_1350).method_22913(0.0f, 1.0f).method_1344();
                bufferBuilder.method_22918(moonMatrix, (float) v3Pos.field_1352, (float) v3Pos.field_1351, (float) v3Pos.field_1350).method_22913(0.0f, 0.0f).method_1344();
                class_286.method_43433(bufferBuilder.method_1326());
            }
        }
    }

    /**
     * Bodies that renderNightSky picks for disc drawing. It is cleared at the start of each build
     * and read by renderTextured every frame, so it reflects the last build.
     */
    @Unique
    ArrayList<Star> textured = new ArrayList<>();


    /**
     * Body of renderStars().
     */
    @Unique
    private class_287.class_7433 renderNightSky(class_287 buffer) {

        // Every accepted star copy adds four vertices here, and the finished buffer is returned to
        // the caller at the end.
        buffer.method_1328(class_293.class_5596.field_27382, class_290.field_1576);
        int count = 0;
        // Planets are added between Star.initRenderer and Star.processPlanets, and only when
        // enablePlanets is on.
        Star.initRenderer();

        // Add the planets to the star list before rendering.
        if (CONFIG.enablePlanets) {
            for (Planet planet : Astrocraft.getPlanets()) {
                planet.addStar();
            }
        }
        Star.processPlanets();

        // Cleared before the loop so that only bodies accepted in this build get discs.
        textured.clear();

        // Render stars from the loaded set that are in view.
        for (Star star : Star.getStars()) {
            count++;

            // Exit the loop if the star is too faint.
            double magn = star.getMagnitude();
            // The first getUnorderedLength() - 1 entries are exempt from the magnitude cut. After
            // that, the first star fainter than the limit ends the loop and drops every later
            // entry.
            if (count >= Star.getUnorderedLength() && magn > Astrocraft.getMagnitudeLimit()) {
                break;
            }
            // The view test comes after the count and the cut, so stars out of view still count
            // toward the exempt prefix.
            if (!star.isInView()) continue;

            // Randomize the roll of sprites.
            Random random = new Random((int)(magn * 10000));
            double starAngle = random.nextDouble() * Math.PI * 2;
            // The roll is shifted into -pi..pi and shrunk for bright stars: magnitude -2 divides
            // it by 1.61^2, about 2.59, while magnitude 0 or fainter keeps the full range.
            if (!CONFIG.roundStars) {
                // Reduce the roll for brighter stars.
                starAngle = (starAngle - Math.PI) / Math.pow(1.61, Math.max(-magn, 0));
            }

            double ra = star.getSolarOffset();
            double de = star.getDeclination();

            double red = star.getRed();
            double green = star.getGreen();
            double blue = star.getBlue();

            double sunDec = Astrocraft.getSolarDeclination();
            double moonDec = Astrocraft.getLunarDeclination();
            // Radius of the star-free zone used with the phase-shifted offset below, three times
            // the lunar scale; a scale of 1.5 gives 4.5 degrees.
            double moonDead = 3.0 * Astrocraft.getLunarScale();

            // min(ra + 180, 180 - ra) is small only when the solar offset is near ±180; ra 178
            // gives 2. A star also within 5 degrees of -sunDec in declination and fainter than
            // magnitude 2 is skipped.
            if (Math.abs(Math.min(ra + 180, 180 - ra)) < 5 &&
                Math.abs(de + sunDec) < 5 && magn > 2.0) {
                continue;
            }

            // Shifts the offset by the phase angle plus 180 so the same ±180 test applies. With ra
            // 10 and phase 350 the sum is 540 % 360 = 180, which passes. Java's % keeps the sign
            // of a negative sum.
            double mra = (ra+Astrocraft.getPhaseAngle()+180.0)%360.0;
            if (Math.abs(Math.min(mra + 180, 180 - mra)) < moonDead && Math.abs(de - moonDec) < moonDead) {
                continue;
            }

            double effDiameter = star.getEffectiveDiameter();
            double trueDiameter = star.getTrueDiameter();

            // The claim radius is 30% of the body's drawn half-size. If Star.isClaimFree reports
            // the spot taken, the star is skipped; otherwise it claims the spot, so earlier
            // entries win.
            double claimRadius = (CONFIG.baseSize * trueDiameter / 2.0) * 0.3;
            if (!Star.isClaimFree(star.getRightAscension(), de, claimRadius)) continue;
            Star.addClaim(star.getRightAscension(), de, claimRadius);

            // Bodies large enough at the current zoom also get a textured quad.
            if (trueDiameter > 0.25 / Astrocraft.getSpyglassZoom()) {
                // At zoom 1 the threshold is 0.25 and at zoom 10 it is 0.025, so zooming in adds
                // smaller bodies to the disc list.
                textured.add(star);
            }

            // Textured bodies go to the starmap only while their glow exceeds their true size.
            if (effDiameter > trueDiameter * 1.2 || star.getTextureIndex() == 0) {
                // Draw copies of the star at random offsets within the copy range.
                for (int copy = 0; copy < CONFIG.copyCount; copy++) {
                    // Copies scatter within ±copyRange degrees on both axes. Math.random is
                    // unseeded, so copy positions change on every rebuild, unlike the roll.
                    double copyRa = ra + (Math.random() * 2.0 - 1.0) * CONFIG.copyRange;
                    double copyDe = de + (Math.random() * 2.0 - 1.0) * CONFIG.copyRange;

                    // Unit direction built from the scattered coordinates; copyRa 0 and copyDe 0
                    // give (0, -1, 0).
                    double nx = -Math.sin(Math.toRadians(copyDe));
                    double ny = -Math.cos(Math.toRadians(copyRa)) * Math.cos(Math.toRadians(copyDe));
                    double nz = Math.sin(Math.toRadians(copyRa)) * Math.cos(Math.toRadians(copyDe));

                    double[] xCoords = new double[4];
                    double[] yCoords = new double[4];
                    double[] zCoords = new double[4];

                    // Place the star at distance 100 from the origin along its direction.
                    double ux = nx, uy = ny, uz = nz;
                    // The half-size comes from the glow diameter rather than the true diameter, so
                    // bodies with a larger glow get larger sprites.
                    double radius = CONFIG.baseSize * effDiameter / 2.0;

                    double lengthSq = ux * ux + uy * uy + uz * uz;
                    // The vector is unit length up to rounding; the check admits lengths from
                    // about 0.1 to 1.005 and then renormalizes, with lengthSq reused to hold the
                    // reciprocal.
                    if (lengthSq < 1.01 &&  lengthSq > 0.01) {
                        lengthSq = 1 / Math.sqrt(lengthSq);
                        ux *= lengthSq;
                        uy *= lengthSq;
                        uz *= lengthSq;

                        double cx = ux * 100, cy = uy * 100, cz = uz * 100;

                        // Azimuth is measured from +z toward +x and the polar angle from +y;
                        // together they orient the quad toward the direction.
                        double azimuth = Math.atan2(ux, uz);
                        double sinAz = Math.sin(azimuth);
                        double cosAz = Math.cos(azimuth);
                        double polar = Math.atan2(Math.sqrt(ux * ux + uz * uz), uy);
                        double sinPolar = Math.sin(polar);
                        double cosPolar = Math.cos(polar);

                        // With roundStars each copy draws a fresh roll from the seeded generator,
                        // so the rolls differ between copies yet repeat on every rebuild.
                        if (CONFIG.roundStars) {
                            starAngle = random.nextDouble() * Math.PI * 2;
                        }
                        double sinSpin = Math.sin(starAngle);
                        double cosSpin = Math.cos(starAngle);
                        float r = 1, g = 1, b = 1;

                        if (CONFIG.enableStarColor) {
                            r = (float) red;
                            g = (float) green;
                            b = (float) blue;
                        }

                        // Each copy gets an equal share of the brightness, clamped to 0..1: 0.6
                        // over 3 copies gives 0.2 each.
                        float alpha = (float) (star.getEffectiveBrightness() / CONFIG.copyCount);
                        if (alpha > 1.0f) alpha = 1.0f;
                        if (alpha < 0.0f) alpha = 0.0f;

                        boolean inMoon = false;

                        // The bit expressions give the corner signs (-1,-1), (-1,1), (1,1), (1,-1)
                        // for v 0 to 3, walking the square in order. The spin, tilt and azimuth
                        // turns then lay it in the plane through the centre, perpendicular to the
                        // direction.
                        for (int v = 0; v < 4; v++) {
                            double dx = ((v & 2) - 1) * radius;
                            double dy = (((v + 1) & 2) - 1) * radius;
                            double dz = 0.0D;

                            double rotX = dx * cosSpin - dy * sinSpin;
                            double rotY = dy * cosSpin + dx * sinSpin;

                            double tiltX = rotX * sinPolar + dz * cosPolar;
                            double tiltZ = dz * sinPolar - rotX * cosPolar;

                            double worldX = tiltZ * sinAz - rotY * cosAz;
                            double worldY = tiltX;
                            double worldZ = rotY * sinAz + tiltZ * cosAz;

                            xCoords[v] = cx + worldX;
                            yCoords[v] = cy + worldY;
                            zCoords[v] = cz + worldZ;
                        }
                        if (!inMoon) {
                            for (int v = 0; v < 4; v++) {
                                buffer.method_22912((float) xCoords[v], (float) yCoords[v], (float) zCoords[v]).method_22915(r, g, b, alpha).method_1344();
                            }
                        }
                    }
                }
            }
        }

        // Finishes the buffer; each star that reached the copy loop contributed up to copyCount
        // quads.
        return buffer.method_1326();
    }
}
