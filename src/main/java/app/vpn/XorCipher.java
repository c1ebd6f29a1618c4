/*
 * Applies a chained XOR in which each byte is combined with the previous ciphertext byte, starting
 * from 0. Encrypt and decrypt keep separate states that persist across calls, so each side must
 * process one ordered stream.
 */
package app.vpn;

public class XorCipher
{
    public byte encryptState;      // Current encryption XOR state
    public byte decryptState;      // Current decryption XOR state

    public XorCipher()
    {
        encryptState = 0;
        decryptState = 0;
    }

    public byte[] decrypt (byte[] buffer, int offset, int length)
    {
        byte[] decrypted = new byte[length];
        for (int i=0; i<length; i++)
        {
            decrypted[i] = (byte)(decryptState ^ buffer [i+offset]);
            decryptState = buffer [i+offset];
        }
        return decrypted;
    }

    public byte[] encrypt (byte[] buffer, int offset, int length)
    {
        byte[] encrypted = new byte[length];
        // Encrypting 5, 3 from state 0 gives 5, 6, and decrypting 5, 6 from state 0 gives back 5,
        // 3.
        for (int i=0; i<length; i++)
        {
            encrypted[i] = (byte)(encryptState ^ buffer [i+offset]);
            encryptState = encrypted[i];
        }
        return encrypted;
    }
}
