/*
 * Wraps the libsodium JNI bindings for Ed25519 signing (attached and detached), sealed-box
 * public-key encryption, XSalsa20-Poly1305 secret-box encryption, and a signature over a labelled
 * client identity record. The constructor loads the native library and caches the size constants
 * that every other method uses to pre-size its output buffers, so it must run before any of them.
 * Native status codes go to Util.isValid with an error message, and the length reported by the
 * native call is compared with the expected size. Secret-box output carries its random nonce as a
 * prefix, and the decrypt method splits it off again.
 */
package id.unify.sdk.common;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.SecureRandom;

import okio.ByteString;

import org.libsodium.jni.NaCl;
import org.libsodium.jni.Sodium;
import org.libsodium.jni.SodiumConstants;
import org.libsodium.jni.crypto.SecretBox;
import org.libsodium.jni.crypto.Util;

public class SodiumWrapper {
  /**
   * Byte sizes read once from libsodium in the constructor; every buffer allocation below is
   * derived from these.
   */
  private int crypto_box_seal_bytes;
  private int crypto_sign_public_key_bytes;
  private int crypto_sign_secret_key_bytes;
  private int crypto_sign_bytes;

  public SodiumWrapper() {
    // Must come before the size queries below, because each Sodium call needs the native library
    // loaded.
    NaCl.sodium();

    this.crypto_box_seal_bytes = Sodium.crypto_box_sealbytes();
    this.crypto_sign_public_key_bytes = Sodium.crypto_sign_publickeybytes();
    this.crypto_sign_secret_key_bytes = Sodium.crypto_sign_secretkeybytes();
    this.crypto_sign_bytes = Sodium.crypto_sign_bytes();
  }

  public byte[][] makeSigningKeyPair() {
    SecureRandom rng = new SecureRandom();
    // A fresh 32-byte random seed is drawn on each call, so each call yields a new key pair.
    byte[] seed = new byte[32]; // seed length for crypto_sign_seed_keypair
    rng.nextBytes(seed);
    return makeSigningKeyPair(seed);
  }

  private byte[][] makeSigningKeyPair(byte[] seed) {
    byte[] pk = new byte[this.crypto_sign_public_key_bytes];
    byte[] sk = new byte[this.crypto_sign_secret_key_bytes];
    // Seeded generation is deterministic: the same seed always gives the same pair. The result
    // holds the public key at index 0 and the secret key at index 1.
    Util.isValid(Sodium.crypto_sign_seed_keypair(pk, sk, seed), "Failed to generate a key pair");
    return new byte[][]{
        pk,
        sk,
    };
  }

  public byte[] signMessage(byte[] skS, byte[] message) {
    // Attached mode writes the signature followed by the message, so the output is exactly
    // crypto_sign_bytes plus the message length; for a 10-byte message that is crypto_sign_bytes +
    // 10.
    byte[] result = new byte[this.crypto_sign_bytes + message.length];
    // One-element array used as the out-parameter through which the native call reports the
    // written length.
    int[] result_len = {0};
    Util.isValid(
        Sodium.crypto_sign(
            result,
            result_len,
            message,
            message.length,
            skS),
        "crypto_sign");
    if (result_len[0] != result.length) {
      throw new InternalError("unexpected signed message length");
    }
    return result;
  }

  public byte[] unsignMessage(byte[] pkS, byte[] encMessage) {
    // Input shorter than one signature cannot hold a signature, and would otherwise make the
    // result size below negative.
    if (encMessage.length < this.crypto_sign_bytes) {
      throw new RuntimeException("unexpected message length");
    }
    // The recovered message is the signed input with the signature bytes removed; crypto_sign_open
    // gives a non-zero status when the signature does not verify under pkS.
    byte[] result = new byte[encMessage.length - this.crypto_sign_bytes];
    int[] result_len = {0};
    Util.isValid(
        Sodium.crypto_sign_open(
            result,
            result_len,
            encMessage,
            encMessage.length,
            pkS),
        "crypto_sign_open");
    if (result_len[0] != result.length) {
      throw new InternalError("unexpected message length");
    }
    return result;
  }

  public byte[] signInDetachedMode(byte[] skS, byte[] message) {
    // Detached mode produces only the signature, so the buffer is sized to the signature alone and
    // the message is not copied.
    byte[] result = new byte[this.crypto_sign_bytes];
    int[] result_len = {0};
    Util.isValid(
            Sodium.crypto_sign_detached(
                    result,
                    result_len,
                    message,
                    message.length,
                    skS),
            "crypto_sign");
    if (result_len[0] != result.length) {
      throw new InternalError("unexpected signed message length");
    }
    return result;
  }

  public boolean verifyMessageSignature(byte[] sig, byte[] pkS, byte[] message) {
    int result = Sodium.crypto_sign_verify_detached(
            sig,
            message,
            message.length,
            pkS
    );
    // libsodium reports 0 for a valid signature and -1 for an invalid one; any other code is
    // treated as an internal error and not as a failed check.
    if (result == -1) {
      return false;
    } else if (result == 0) {
      return true;
    } else {
      throw new InternalError("Get unexpected result when verify message signature, result: " + result);
    }
  }

  public byte[] encryptMessageWithPublicKey(byte[] pkSec, byte[] message) {
    // A sealed box adds a fixed crypto_box_seal_bytes overhead to the plaintext, so the ciphertext
    // size is known in advance.
    byte[] result = new byte[message.length + this.crypto_box_seal_bytes];
    Util.isValid(
        Sodium.crypto_box_seal(
            result,
            message,
            message.length,
            pkSec),
        "crypto_box_seal");
    return result;
  }

  public byte[] decryptMessageWithKeyPair(byte[] pk, byte[] sk, byte[] encMessage) {
    // Expects encMessage to be at least crypto_box_seal_bytes long; the plaintext is that overhead
    // shorter than the input.
    byte[] result = new byte[encMessage.length - this.crypto_box_seal_bytes];
    Util.isValid(
        Sodium.crypto_box_seal_open(
            result,
            encMessage,
            encMessage.length,
            pk,
            sk),
        "crypto_box_seal_open");
    return result;
  }

  public byte[] getSigningPublicKeyFromSigningSecretKey(byte[] skS) {
    byte[] pkS = new byte[this.crypto_sign_public_key_bytes];
    // Recomputes the public half of an Ed25519 key pair from a secret key such as the one returned
    // by makeSigningKeyPair.
    Util.isValid(Sodium.crypto_sign_ed25519_sk_to_pk(pkS, skS), "Failed to generate signing public key from signing secret key");
    return pkS;
  }


  /*
   * Encrypt using XSalsa20-Poly1305 (secret box):
   * 1. generate a nonce
   * 2. encrypt the message
   * 3. merge nonce & encrypted message
   */
  public byte[] encryptMessageWithSecretKey(byte[] keySym, byte[] message) {
    SecretBox secretBox = new SecretBox(keySym);

    SecureRandom rng = new SecureRandom();
    // A new random nonce is drawn for every message, so two encryptions of the same text under one
    // key differ.
    byte[] nonce = new byte[SodiumConstants.XSALSA20_POLY1305_SECRETBOX_NONCEBYTES];
    rng.nextBytes(nonce);

    byte[] encMessage = secretBox.encrypt(nonce, message);

    // Output layout is nonce followed by ciphertext; with the standard 24-byte XSalsa20 nonce,
    // bytes 0 to 23 are the nonce.
    return Util.merge(nonce, encMessage);
  }

  /*
   * Decrypt using XSalsa20-Poly1305 (secret box):
   * 1. extract nonce from encMessage
   * 2. decrypted message
   */
  public byte[] decryptMessageWithSecretKey(byte[] keySym, byte[] encMessage) {
    if (encMessage.length < SodiumConstants.XSALSA20_POLY1305_SECRETBOX_NONCEBYTES) {
      throw new RuntimeException("unexpected message length");
    }
    SecretBox secretBox = new SecretBox(keySym);
    // Takes the nonce prefix that encryptMessageWithSecretKey wrote, then keeps only the remaining
    // bytes as ciphertext.
    byte[] nonce = Util.slice(encMessage, 0, SodiumConstants.XSALSA20_POLY1305_SECRETBOX_NONCEBYTES);
    encMessage = Util.slice(encMessage, SodiumConstants.XSALSA20_POLY1305_SECRETBOX_NONCEBYTES, encMessage.length);
    return secretBox.decrypt(nonce, encMessage);
  }

  private byte[] sign(byte[] secretKey, byte[] message) {
    // The buffer is zero-filled at the front so that it is SIGNATURE_BYTES plus the message
    // length, the size of the signature-plus-message output written into it.
    byte[] signature = Util.prependZeros(SodiumConstants.SIGNATURE_BYTES, message);
    Sodium.crypto_sign_ed25519(signature, new int[1], message, message.length, secretKey);
    // Keeps only the leading signature bytes, which gives a detached signature.
    return Util.slice(signature, 0, SodiumConstants.SIGNATURE_BYTES);
  }

  public byte[] getClientSignature(String customerUserId,
                                   String customerId,
                                   String signKeyType,
                                   byte[] signPubKey,
                                   byte[] secretKey,
                                   Long timestamp) {
    // Fixed 1024-byte capacity: put throws BufferOverflowException if the labelled fields together
    // exceed it.
    ByteBuffer bb = ByteBuffer.allocate(1024);
    // Each value follows its UTF-8 label directly with no separator, and the fields are written in
    // this fixed order, so a verifier must rebuild exactly the same byte sequence.
    bb.put(ByteString.encodeUtf8("customerUserId:" + customerUserId).toByteArray());
    bb.put(ByteString.encodeUtf8("customerId:" + customerId).toByteArray());
    bb.put(ByteString.encodeUtf8("signKeyType:" + signKeyType).toByteArray());
    bb.put(ByteString.encodeUtf8("signPubKey:").toByteArray());
    bb.put(signPubKey);
    // timestamp must not be null, since toString is called on it.
    bb.put(ByteString.encodeUtf8("timestamp:" + timestamp.toString()).toByteArray());
    int size = bb.position();
    ((Buffer) bb).position(0);
    // Copies out only the bytes written so far, so the signed data excludes the unused tail of the
    // 1024-byte buffer.
    byte[] ba = new byte[size];
    bb.get(ba, 0, size);
    return sign(secretKey, ba);
  }
}
