// Stand-in for Minecraft's MatrixStack.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class class_4587
{
    private final Deque<class_4665> stack = new ArrayDeque<>();

    public class_4587()
    {
        stack.push(new class_4665(new Matrix4f()));
    }

    public void method_22903()
    {
        stack.push(new class_4665(new Matrix4f(stack.peek().matrix)));
    }

    public void method_22909()
    {
        stack.pop();
    }

    public void method_22907(Quaternionf quaternion)
    {
        // Only the position matrix turns; Minecraft's entries also keep a normal matrix, which it
        // rotates as well.
        stack.peek().matrix.rotate(quaternion);
    }

    public class_4665 method_23760()
    {
        return stack.peek();
    }

    // Entry
    public static final class class_4665
    {
        private final Matrix4f matrix;

        class_4665(Matrix4f matrix)
        {
            this.matrix = matrix;
        }

        public Matrix4f method_23761()
        {
            return matrix;
        }
    }
}
