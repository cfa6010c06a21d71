package app.firmware.check;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import firmware.FirmwareInfo;
import firmware.FirmwareManager;
import firmware.FirmwareSection;
import firmware.SectionType;
import firmware.TreeWalker;

/**
 * Firmware containers (format 3.3: signature text, SHA-256 digests per section chained into the
 * file's, a whole-file RSA signature) built here and signed with a key pair made here; the
 * stand-in NativeAPI hands the public key on.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareCheckerTest {
    private static final byte[] PAYLOAD = "E710 application image".getBytes();
    public static KeyPair key;

    @BeforeClass
    public static void keys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        key = generator.generateKeyPair();
        Properties keys = new Properties();
        keys.setProperty("h", Base64.getEncoder().encodeToString(key.getPublic().getEncoded()));
        keys.setProperty("g", Base64.getEncoder().encodeToString("footer".getBytes()));
        keys.setProperty("c", "suffix");
        keys.setProperty("i", "prefix");
        File file = File.createTempFile("nativeapi", ".properties");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            keys.store(out, null);
        }
        System.setProperty("nativeapi.keys", file.getPath());
    }

    @Test
    public void signedContainerParsesIntoItsFirmwareSection() throws Exception {
        byte[] container = sign(body(PAYLOAD), key.getPrivate());
        assertTrue(FirmwareChecker.containsUpdatableFirmware(new ByteArrayInputStream(container)));

        File file = File.createTempFile("firmware", ".bin");
        file.deleteOnExit();
        Files.write(file.toPath(), container);
        FirmwareManager manager = FirmwareManager.getInstance(RuntimeEnvironment.getApplication());
        int id = manager.open(Uri.fromFile(file));
        assertEquals(0, manager.parseFirmware(id));
        FirmwareInfo info = manager.getTree(id);
        assertEquals(FirmwareManager.ExtractResult.SUCCESS, manager.getResult(id));
        assertArrayEquals(new FirmwareManager.FirmwareType[]{FirmwareManager.FirmwareType.HON_RFID},
                manager.getFirmwareTypes(id));
        manager.close(id);
        manager.release();
        FirmwareSection section = TreeWalker.findNode(info, SectionType.FIRMWARE_E710_SOFTWARE);
        assertArrayEquals(PAYLOAD, Arrays.copyOfRange(container, section.getOffset(),
                section.getOffset() + section.getLength()));
    }

    @Test
    public void corruptedSectionOrForeignSignatureIsRejected() throws Exception {
        byte[] corrupted = PAYLOAD.clone();
        corrupted[0] ^= 1;
        byte[] body = body(PAYLOAD);
        // The corrupted payload keeps the digest of the good one, and the file is signed again.
        int at = indexOf(body, PAYLOAD);
        System.arraycopy(corrupted, 0, body, at, corrupted.length);
        assertFalse(FirmwareChecker.containsUpdatableFirmware(
                new ByteArrayInputStream(sign(body, key.getPrivate()))));

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        PrivateKey foreign = generator.generateKeyPair().getPrivate();
        assertFalse(FirmwareChecker.containsUpdatableFirmware(
                new ByteArrayInputStream(sign(body(PAYLOAD), foreign))));
    }

    /**
     * The container with a zeroed signature field: one FIRMWARE_E710_SOFTWARE data section.
     */
    private static byte[] body(byte[] payload) throws IOException, GeneralSecurityException {
        ByteArrayOutputStream digested = new ByteArrayOutputStream();
        DataOutputStream section = new DataOutputStream(digested);
        section.writeInt(SectionType.FIRMWARE_E710_SOFTWARE.ordinal());
        section.writeLong(3);
        section.writeBytes("app");
        section.writeLong(0);
        section.writeLong(payload.length);
        section.write(payload);
        byte[] sectionDigest = MessageDigest.getInstance("SHA-256").digest(digested.toByteArray());

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("ExampleRFID");
        out.writeByte(3); // SHA256
        out.writeInt(0x00030003);
        out.write(new byte[256]);
        out.writeLong(1);
        out.writeInt(SectionType.FIRMWARE_E710_SOFTWARE.ordinal());
        out.writeByte(3);
        out.write(digested.toByteArray(), 4, digested.size() - 4);
        out.writeLong(sectionDigest.length);
        out.write(sectionDigest);

        MessageDigest file = MessageDigest.getInstance("SHA-256");
        file.update("ExampleRFID".getBytes());
        file.update(bytes.toByteArray(), 12, 4 + 256 + 8);
        file.update(sectionDigest);
        byte[] fileDigest = file.digest();
        out.writeLong(fileDigest.length);
        out.write(fileDigest);
        return bytes.toByteArray();
    }

    public static byte[] sign(byte[] body, PrivateKey privateKey) throws GeneralSecurityException {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(privateKey);
        signature.update(body);
        byte[] signed = body.clone();
        System.arraycopy(signature.sign(), 0, signed, 16, 256);
        return signed;
    }

    private static int indexOf(byte[] data, byte[] part) {
        for (int i = 0; ; i++) {
            if (Arrays.equals(Arrays.copyOfRange(data, i, i + part.length), part)) {
                return i;
            }
        }
    }
}
