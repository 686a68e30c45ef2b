// Stand-in for an ePassport's chip, which can't be had here: a Robolectric shadow of IsoDep that
// answers APDUs like an ICAO chip with no access control (SELECT of the applet, of the master file and
// of an EF, READ BINARY, INTERNAL AUTHENTICATE, and MSE:Set AT and GENERAL AUTHENTICATE of Chip
// Authentication, which it accepts only for its own protocol; EF.CardAccess absent). Its EF.COM, SOD,
// DG1, DG2 and the optional DG11, DG14 and DG15 are built with jmrtd's own classes from the details
// hold() is given.
package passportchip;

import android.nfc.tech.IsoDep;
import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.imageio.ImageIO;
import net.sf.scuba.smartcards.CommandAPDU;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.jmrtd.PassportService;
import org.jmrtd.lds.ChipAuthenticationInfo;
import org.jmrtd.lds.ChipAuthenticationPublicKeyInfo;
import org.jmrtd.lds.LDSFile;
import org.jmrtd.lds.LDSFileUtil;
import org.jmrtd.lds.SODFile;
import org.jmrtd.lds.icao.COMFile;
import org.jmrtd.lds.icao.DG11File;
import org.jmrtd.lds.icao.DG14File;
import org.jmrtd.lds.icao.DG15File;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.icao.MRZInfo;
import org.jmrtd.lds.iso19794.FaceImageInfo;
import org.jmrtd.lds.iso19794.FaceInfo;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

@Implements(IsoDep.class)
public class PassportChip extends ShadowIsoDep {
  private static final byte[] OK = {(byte) 0x90, 0x00};
  private static final byte[] FILE_NOT_FOUND = {0x6A, (byte) 0x82};
  private static final byte[] WRONG_OFFSET = {0x6B, 0x00};
  private static final byte[] WRONG_DATA = {0x6A, (byte) 0x80};
  private static final byte[] INS_NOT_SUPPORTED = {0x6D, 0x00};

  private static volatile Map<Short, byte[]> files = Map.of();
  private static volatile PrivateKey activeAuthenticationKey;
  private static volatile byte[] chipAuthenticationProtocol;
  private byte[] selectedFile;

  /**
   * Holds a chip to the phone with the given MRZ and JPEG portrait, a DG11 with the holder's name and
   * place of birth (none when the name is null), and a DG15 with the public key of the given pair,
   * whose private key answers INTERNAL AUTHENTICATE (none when the pair is null), and a DG14 with an
   * ECDH chip authentication key for the given protocol identifier (none when it is null).
   */
  public static void hold(String mrz, byte[] portraitJpeg, String nameOfHolder, String placeOfBirth,
      KeyPair activeAuthenticationKeys, String chipAuthenticationProtocolOid) throws Exception {
    var image = ImageIO.read(new ByteArrayInputStream(portraitJpeg));
    var portrait = new FaceImageInfo(null, null, 0, FaceImageInfo.HAIR_COLOR_UNSPECIFIED, 0, new int[3],
        new int[3], FaceImageInfo.FACE_IMAGE_TYPE_FULL_FRONTAL, 0, 0, 0, 0, null, image.getWidth(),
        image.getHeight(), new ByteArrayInputStream(portraitJpeg), portraitJpeg.length,
        FaceImageInfo.IMAGE_DATA_TYPE_JPEG);
    Map<Integer, LDSFile> dataGroups = new TreeMap<>();
    dataGroups.put(1, new DG1File(new MRZInfo(mrz)));
    dataGroups.put(2, new DG2File(List.of(new FaceInfo(List.of(portrait)))));
    if (nameOfHolder != null) {
      dataGroups.put(11, new DG11File(nameOfHolder, null, null, (String) null, List.of(placeOfBirth),
          null, null, null, null, null, null, null, null));
    }
    if (chipAuthenticationProtocolOid != null) {
      KeyPairGenerator ec = KeyPairGenerator.getInstance("EC");
      ec.initialize(new ECGenParameterSpec("secp256r1"));
      // The private half of this freshly generated key is thrown away, so the stub never computes
      // a shared secret. A real chip switches to secure messaging under new session keys after
      // Chip Authentication, but this one keeps answering plain APDUs.
      dataGroups.put(14, new DG14File(List.of(new ChipAuthenticationPublicKeyInfo(ec.generateKeyPair().getPublic()),
          new ChipAuthenticationInfo(chipAuthenticationProtocolOid, ChipAuthenticationInfo.VERSION_1))));
    }
    if (activeAuthenticationKeys != null) {
      dataGroups.put(15, new DG15File(activeAuthenticationKeys.getPublic()));
    }

    Map<Short, byte[]> built = new HashMap<>();
    Map<Integer, byte[]> hashes = new TreeMap<>();
    int[] tags = new int[dataGroups.size()];
    int i = 0;
    for (var dataGroup : dataGroups.entrySet()) {
      byte[] encoded = dataGroup.getValue().getEncoded();
      built.put(LDSFileUtil.lookupFIDByDataGroupNumber(dataGroup.getKey()), encoded);
      hashes.put(dataGroup.getKey(), MessageDigest.getInstance("SHA-256").digest(encoded));
      tags[i++] = LDSFileUtil.lookupTagByDataGroupNumber(dataGroup.getKey());
    }
    built.put(PassportService.EF_COM, new COMFile("1.7", "4.0.0", tags).getEncoded());

    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    KeyPair documentSigner = generator.generateKeyPair();
    X500Name name = new X500Name("CN=Document Signer");
    Date now = new Date();
    X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(
        new JcaX509v3CertificateBuilder(name, BigInteger.ONE, now, new Date(now.getTime() + 86_400_000L),
            name, documentSigner.getPublic())
            .build(new JcaContentSignerBuilder("SHA256withRSA").build(documentSigner.getPrivate())));
    built.put(PassportService.EF_SOD, new SODFile("SHA-256", "SHA256withRSA", hashes,
        documentSigner.getPrivate(), certificate).getEncoded());

    files = built;
    activeAuthenticationKey = activeAuthenticationKeys == null ? null : activeAuthenticationKeys.getPrivate();
    chipAuthenticationProtocol = chipAuthenticationProtocolOid == null ? null
        : new ASN1ObjectIdentifier(chipAuthenticationProtocolOid).getEncoded();
  }

  /** The file the chip holds under the given identifier, or null. */
  public static byte[] file(short fid) {
    return files.get(fid);
  }

  @Implementation
  @Override
  protected byte[] transceive(byte[] command) {
    CommandAPDU apdu = new CommandAPDU(command);
    byte[] data = apdu.getData();
    switch (apdu.getINS()) {
      case 0xA4: // SELECT: the applet (P1 4) and the master file (P1 0) are always there
        // Every SELECT whose P1 is not 2 succeeds whatever its data holds, so an unknown applet
        // identifier still gets 9000, where a real chip answers 6A82.
        if (apdu.getP1() != 0x02) return OK;
        selectedFile = files.get((short) (((data[0] & 0xFF) << 8) | (data[1] & 0xFF)));
        return selectedFile == null ? FILE_NOT_FOUND : OK;
      case 0xB0: // READ BINARY at the offset in P1 and P2
        int offset = (apdu.getP1() << 8) | apdu.getP2();
        if (selectedFile == null) return FILE_NOT_FOUND;
        if (offset > selectedFile.length) return WRONG_OFFSET;
        return withOk(Arrays.copyOfRange(selectedFile, offset, Math.min(selectedFile.length, offset + apdu.getNe())));
      case 0x88: // INTERNAL AUTHENTICATE: Active Authentication signs the challenge (ISO/IEC 9796-2)
        if (activeAuthenticationKey == null) return INS_NOT_SUPPORTED;
        try {
          Signature signature = Signature.getInstance("SHA1withRSA/ISO9796-2", new BouncyCastleProvider());
          signature.initSign(activeAuthenticationKey);
          signature.update(data);
          return withOk(signature.sign());
        } catch (Exception e) {
          throw new IllegalStateException(e);
        }
      case 0x22: // MSE:Set AT, whose data starts with the protocol identifier under tag 0x80 (0x06 in DER)
        if (chipAuthenticationProtocol == null) return INS_NOT_SUPPORTED;
        byte[] protocol = Arrays.copyOfRange(data, 0, Math.min(data.length, chipAuthenticationProtocol.length));
        protocol[0] = 0x06;
        return Arrays.equals(protocol, chipAuthenticationProtocol) ? OK : WRONG_DATA;
      case 0x86: // GENERAL AUTHENTICATE with the terminal's ephemeral key: empty dynamic authentication data
        if (chipAuthenticationProtocol == null) return INS_NOT_SUPPORTED;
        return withOk(new byte[] {0x7C, 0x00});
      default:
        return INS_NOT_SUPPORTED;
    }
  }

  private static byte[] withOk(byte[] response) {
    byte[] withStatus = Arrays.copyOf(response, response.length + 2);
    System.arraycopy(OK, 0, withStatus, response.length, 2);
    return withStatus;
  }
}
