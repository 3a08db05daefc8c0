/*
 * Keeps user files encrypted with AES-GCM in a "vault" folder under app-private storage, using a
 * key held in the Android keystore. An import reads a content Uri, encrypts it and writes it as a
 * .vlt file. Images also get an encrypted 96x96 PNG thumbnail saved as .thm under the same base
 * name. Listing, renaming and deletion work on these file pairs by base name, and export decrypts
 * to a cache file shared through FileProvider.
 */
package com.britelor.app.vault

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties

import androidx.core.content.FileProvider

import java.io.ByteArrayOutputStream
import java.io.File
import java.security.KeyStore
import java.security.SecureRandom

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class VaultManager(private val context: Context) {

    data class VaultItem(
        val name: String,
        val size: Long,
        val updatedAt: Long
    )

    /**
     * Created on first use, and mkdirs makes sure the folder exists before any listing or write.
     */
    private val dir by lazy { File(context.filesDir, "vault").apply { mkdirs() } }

    /**
     * Only .vlt files count, so thumbnails are skipped; names lose the suffix and are sorted
     * newest first; a null listFiles result gives an empty list.
     */
    fun listItems(): List<VaultItem> =
        dir.listFiles()
            ?.filter { it.isFile && it.name.endsWith(".vlt") }
            ?.map { VaultItem(it.name.removeSuffix(".vlt"), it.length(), it.lastModified()) }
            ?.sortedByDescending { it.updatedAt }
            .orEmpty()

    fun importFromUri(uri: Uri): String {
        // The base name is item_ followed by the current time in milliseconds.
        val name = "item_" + System.currentTimeMillis()
        val mime = context.contentResolver.getType(uri) ?: "application/octet-stream"

        val input = context.contentResolver.openInputStream(uri)
            ?: error("No pude leer archivo")
        // The whole file is read into memory because it is encrypted with a single doFinal.
        val plain = input.use { it.readBytes() }

        val encrypted = encrypt(plain)
        File(dir, "$name.vlt").writeBytes(encrypted)

        // runCatching swallows any thumbnail failure so the import still returns its name; a null
        // decode simply writes no .thm.
        if (mime.startsWith("image/")) {
            runCatching {
                val bmp = BitmapFactory.decodeByteArray(plain, 0, plain.size)
                if (bmp != null) {
                    // Fixed 96x96 output, so non-square images are stretched rather than cropped.
                    val thumb = Bitmap.createScaledBitmap(bmp, 96, 96, true)
                    val out = ByteArrayOutputStream()
                    thumb.compress(Bitmap.CompressFormat.PNG, 90, out)
                    val encThumb = encrypt(out.toByteArray())
                    File(dir, "$name.thm").writeBytes(encThumb)
                }
            }
        }
        return name
    }

    /**
     * Writes the decrypted bytes as name.bin in cacheDir; the authority must match a provider
     * declared as packageName plus ".fileprovider".
     */
    fun exportTempFile(name: String): Uri {
        val encrypted = File(dir, "$name.vlt").readBytes()
        val plain = decrypt(encrypted)
        val temp = File(context.cacheDir, "$name.bin")
        temp.writeBytes(plain)
        return FileProvider.getUriForFile(
            context,
            context.packageName + ".fileprovider",
            temp
        )
    }

    /**
     * Returns null when no thumbnail exists or when decryption or decoding throws.
     */
    fun getThumbnailBitmap(name: String): Bitmap? {
        val thum = File(dir, "$name.thm")
        if (!thum.exists()) return null
        return runCatching {
            val plain = decrypt(thum.readBytes())
            BitmapFactory.decodeByteArray(plain, 0, plain.size)
        }.getOrNull()
    }

    /**
     * Fails on a blank new name, a missing source or an existing target; the thumbnail rename
     * result is ignored, so the return reflects only the .vlt file.
     */
    fun renameItem(oldName: String, newName: String): Boolean {
        if (newName.isBlank()) return false
        val oldFile = File(dir, "$oldName.vlt")
        val newFile = File(dir, "$newName.vlt")
        if (!oldFile.exists() || newFile.exists()) return false
        val renamed = oldFile.renameTo(newFile)
        val oldThumb = File(dir, "$oldName.thm")
        val newThumb = File(dir, "$newName.thm")
        if (oldThumb.exists()) oldThumb.renameTo(newThumb)
        return renamed
    }

    /**
     * The thumbnail is wiped first; the result reports only the .vlt file and is false when it
     * does not exist.
     */
    fun deleteItem(name: String): Boolean {
        val file = File(dir, "$name.vlt")
        val thumb = File(dir, "$name.thm")
        if (thumb.exists()) secureDeleteFile(thumb)
        return if (file.exists()) secureDeleteFile(file) else false
    }

    fun panicWipeAll(): Boolean {
        // Every file is wiped even after a failure; the result reports whether all succeeded
        return dir.listFiles()
            ?.toList()
            .orEmpty()
            .filter { it.isFile && (it.name.endsWith(".vlt") || it.name.endsWith(".thm")) }
            .map { secureDeleteFile(it) }
            .all { it }
    }

    /**
     * Overwrites the full length with random bytes, then zeros, then deletes; any exception yields
     * false.
     */
    private fun secureDeleteFile(file: File): Boolean {
        return runCatching {
            val size = file.length().toInt()
            if (size > 0) {
                val random = SecureRandom()
                val noise = ByteArray(size).also { random.nextBytes(it) }
                file.writeBytes(noise)

                val zeros = ByteArray(size) { 0 }
                file.writeBytes(zeros)
            }
            file.delete()
        }.getOrDefault(false)
    }

    /**
     * The first call generates an AES key limited to GCM without padding, and later calls return
     * the stored key by alias.
     */
    private fun getOrCreateKey(): SecretKey {
        val keyAlias = "vault_aes"
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        ks.getKey(keyAlias, null)?.let { return it as SecretKey }

        val keyGen = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            "AndroidKeyStore"
        )
        val spec = KeyGenParameterSpec.Builder(
            keyAlias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build()

        keyGen.init(spec)
        return keyGen.generateKey()
    }

    private fun encrypt(plain: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
        val iv = cipher.iv
        val enc = cipher.doFinal(plain)
        // Layout is the 12-byte IV followed by ciphertext with the GCM tag at its end; decrypt
        // relies on this split.
        return iv + enc  // 12 + ciphertext
    }

    private fun decrypt(payload: ByteArray): ByteArray {
        // The first 12 bytes are the IV, and the 128-bit tag length must match encryption; a wrong
        // key or altered payload makes doFinal throw.
        val iv = payload.copyOfRange(0, 12)
        val data = payload.copyOfRange(12, payload.size)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            getOrCreateKey(),
            GCMParameterSpec(128, iv)
        )
        return cipher.doFinal(data)
    }
}
