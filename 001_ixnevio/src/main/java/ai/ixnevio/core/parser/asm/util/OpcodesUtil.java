package ai.ixnevio.core.parser.asm.util;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.util.Printer;

/**
 * Groups of JVM opcodes the interpreter tells apart, and checks on ASM access flags. Not a Lombok
 * utility class: its members are imported statically.
 */
public final class OpcodesUtil {

    private OpcodesUtil() {
    }

    // ACONST_NULL, ICONST_M1..ICONST_5, LCONST_*, FCONST_*, DCONST_*
    public static boolean isConstantCode(int opcode) {
        return opcode >= Opcodes.ACONST_NULL && opcode <= Opcodes.DCONST_1;
    }

    public static boolean isLoadCode(int opcode) {
        return opcode >= Opcodes.ILOAD && opcode <= Opcodes.ALOAD;
    }

    public static boolean isStoreCode(int opcode) {
        return opcode >= Opcodes.ISTORE && opcode <= Opcodes.ASTORE;
    }

    // IALOAD..SALOAD: read an array element
    public static boolean isALoadOpcode(int opcode) {
        return opcode >= Opcodes.IALOAD && opcode <= Opcodes.SALOAD;
    }

    // IASTORE..SASTORE: write an array element
    public static boolean isAStoreOpcode(int opcode) {
        return opcode >= Opcodes.IASTORE && opcode <= Opcodes.SASTORE;
    }

    public static boolean isGetFieldCode(int opcode) {
        return opcode == Opcodes.GETFIELD;
    }

    public static boolean isGetStaticFieldCode(int opcode) {
        return opcode == Opcodes.GETSTATIC;
    }

    public static boolean isNegationCode(int opcode) {
        return opcode >= Opcodes.INEG && opcode <= Opcodes.DNEG;
    }

    public static boolean isRemainderCode(int opcode) {
        return opcode >= Opcodes.IREM && opcode <= Opcodes.DREM;
    }

    // I2L..I2S: primitive conversions
    public static boolean isConvertCode(int opcode) {
        return opcode >= Opcodes.I2L && opcode <= Opcodes.I2S;
    }

    public static boolean isThrowCode(int opcode) {
        return opcode == Opcodes.ATHROW;
    }

    public static boolean isArrayLength(int opcode) {
        return opcode == Opcodes.ARRAYLENGTH;
    }

    // NEWARRAY (primitive) and ANEWARRAY (reference); MULTIANEWARRAY takes several operands
    public static boolean isNewArray(int opcode) {
        return opcode == Opcodes.NEWARRAY || opcode == Opcodes.ANEWARRAY;
    }

    public static boolean isCheckCast(int opcode) {
        return opcode == Opcodes.CHECKCAST;
    }

    public static boolean isInstanceOf(int opcode) {
        return opcode == Opcodes.INSTANCEOF;
    }

    // The mnemonic of the opcode, e.g. "IFEQ" or "GOTO".
    public static String getJumpOpDescription(int opcode) {
        return opcode >= 0 && opcode < Printer.OPCODES.length ? Printer.OPCODES[opcode] : String.valueOf(opcode);
    }

    public static boolean isStaticCode(int access) {
        return (access & Opcodes.ACC_STATIC) != 0;
    }

    public static boolean isPrivateCode(int access) {
        return (access & Opcodes.ACC_PRIVATE) != 0;
    }
}
