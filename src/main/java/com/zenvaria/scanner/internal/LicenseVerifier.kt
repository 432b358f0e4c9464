package com.zenvaria.scanner.internal

import android.content.Context
import android.content.pm.PackageManager
import android.util.Base64
import java.io.BufferedReader
import java.io.IOException
import java.io.StringReader
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.SignatureException
import java.security.interfaces.RSAPublicKey
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

internal class LicenseVerifier {
    /**
     * De publickey voor de licentie (X.509 DER, placeholder)
     */
    private val publicKey = byteArrayOf(
        0x00
    )


    /**
     * Voegt de SHAs van de signing keys toe aan een lijst
     * @param context De context
     * @return Een lijst van SHA signing keys
     */
    private fun getSignatureHashes(context: Context): List<String> {
        val hashes = ArrayList<String>()
        val sdk = android.os.Build.VERSION.SDK_INT

        val signatures = if (sdk >= android.os.Build.VERSION_CODES.P) {
            val flags = android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES

            val info = context.packageManager.getPackageInfo(context.packageName, flags)
            // This includes earlier certificates from key rotation. Any one of them matching an
            // allowed entry is enough.
            info.signingInfo.signingCertificateHistory
        } else {
            val flags = android.content.pm.PackageManager.GET_SIGNATURES

            val info = context.packageManager.getPackageInfo(context.packageName, flags)
            info.signatures
        }

        for (signature in signatures) {
            var digest = java.security.MessageDigest.getInstance("SHA")
            digest.update(signature.toByteArray())

            // Entries read "<label> <Base64 hash>", the same shape parseSignatureLines builds, so
            // the two can be compared as plain strings.
            hashes.add("SHA1 " + Base64.encodeToString(digest.digest(), Base64.NO_WRAP))

            digest = java.security.MessageDigest.getInstance("SHA256")
            digest.update(signature.toByteArray())

            hashes.add("SHA256 " + Base64.encodeToString(digest.digest(), Base64.NO_WRAP))

            digest = java.security.MessageDigest.getInstance("SHA512")
            digest.update(signature.toByteArray())

            hashes.add("SHA512 " + Base64.encodeToString(digest.digest(), Base64.NO_WRAP))
        }

        return hashes
    }

    private val CAPABILITY_SCANNER = "Scanner"

    /**
     * Parseert de license om te kijken of er toegestane capabilities staan. Alleen als er capabilities staan, mag de scanner gebruikt worden
     * @param license De onversleutelde inhoud van de licence
     * @return De lijst met capabilities
     */
    private fun parseCapabilities(license:String):List<String>{
        val decoded = license;
        val capabilities = ArrayList<String>()
        // readLines splits on \n, \r and \r\n. The trim also removes control characters, so the
        // line-ending style does not change the values read.
        BufferedReader(StringReader(decoded)).readLines().forEach { line ->
            val segments = line.split(";")
            // Only lines shaped "Capability;<name>" are used. Anything after a second ';' is
            // ignored.
            if(segments.count() >= 2 && segments[0] == "Capability"){
                capabilities.add(segments[1].trim { it <= ' ' })
            }
        }

        return capabilities;
    }

    /**
     * Controleert of de gegeven licensie is ondertekend door ons en geldig is
     * @param license De licensie
     * @param context De context
     * @throws ScannerException Als de licentie ongeldig is
     */
    @Throws(ScannerException::class)
    internal fun verifyLicense(license: String?, context: Context) {
        if(license === null || license.isEmpty()){
            throw ScannerException("No license given")
        }
        // The signature is checked before any field is read, so expiry, signing keys, package
        // names and capabilities all come from signed text.
        val (decoded, valid)  = try {
            val factory = KeyFactory.getInstance("RSA")
            val key = factory.generatePublic(X509EncodedKeySpec(publicKey)) as RSAPublicKey
            val sig = java.security.Signature.getInstance("SHA512withRSA")
            // A malformed Base64 license throws IllegalArgumentException, which the catch below
            // turns into a ScannerException.
            val decoder = Base64.decode(license, Base64.DEFAULT)
            val decoded = String(decoder)
            val split = decoded.split(Regex("\\r?\\n"))
            // This is split only to find the last line. Lines are recognised by \n or \r\n, and a
            // trailing \r stays in the signed part.
            val signatureLine = split[split.size - 1]
            // The signed part is everything before the last line, including the newline that
            // precedes it. For "A;b\nSIG" the signed text is "A;b\n". If there is no newline at
            // all, the whole text counts as the signature line and the signed part is empty.
            val license = decoded.substring(0, decoded.length - signatureLine.length)


            sig.initVerify(key)
            // Kotlin's toByteArray defaults to UTF-8, matching the UTF-8 String built from the
            // decoded bytes above.
            sig.update(license.toByteArray())

            Pair(license,sig.verify(Base64.decode(signatureLine, Base64.DEFAULT)))
        } catch (ex: Exception) {
            when (ex) {
                is NoSuchAlgorithmException,
                is InvalidKeySpecException,
                is IllegalArgumentException,
                is InvalidKeyException,
                is SignatureException -> {
                    // Known verification failures are rethrown as ScannerException. A null message
                    // becomes an empty one.
                    throw ScannerException(ex.message ?: "")
                }
                else -> {
                    throw ex
                }
            }
        }

        // Als de licentie niet geldig is, gooi een exception
        if (!valid) {
            throw ScannerException("Invalid license signature")
        }
        val isExpired = try {
            val now = Date()
            // With no ExpireDate lines the list is empty and the license never counts as expired.
            val dates = parseExpireDates(decoded)
            // verlopen zodra een van de expire dates voorbij is
            dates.any { now.after(it) }
        } catch (ex: Exception) {
            when (ex) {
                is IOException, is ParseException -> {
                    throw ScannerException(ex.message ?: "")
                }
                else -> {
                    false
                }
            }
        }

        // Als de licentie verlopen is, gooi een exception
        if (isExpired ) {
            throw ScannerException("The license has expired")
        }
        //license is geldig, controlleer nu welke signing keys toegestaan zijn
        val signatures = try {
            getSignatureHashes(context)
        } catch (ex: Exception) {
            when (ex) {
                is IOException, is PackageManager.NameNotFoundException, is NoSuchAlgorithmException -> {
                    throw ScannerException(ex.message ?: "")
                }
                else -> {
                    throw ex
                }
            }
        }
        val signatureTypes = parseSignatureLines(decoded)

        // Als de licentie geen toegestane signing keys heeft, gooi een exception
        if (signatureTypes.isEmpty()) {
            throw ScannerException("No signatures found in license")
        }

        // Als geen van de signing keys toegestaan is, gooi een exception
        val foundSignaturesString = signatures.joinToString(", ");
        // The search stops at the first found hash that equals any allowed entry.
        var isSignatureTypeValid = false;

        val allowedSignaturesString = StringBuilder();

        for(foundSignature in signatures){
            for(allowedSignature in signatureTypes){
                if(allowedSignaturesString.isNotEmpty()){
                    allowedSignaturesString.append(", ");
                }
                allowedSignaturesString.append(allowedSignature);
                if(allowedSignature == foundSignature){
                    isSignatureTypeValid = true;
                    break;
                }
            }

            if(isSignatureTypeValid){
                break
            }
        }


        if(!isSignatureTypeValid) {
            throw ScannerException("App signing key not allowed, found: $foundSignaturesString, allowed: $allowedSignaturesString")
        }

        //licensie is geldig, controlleer nu of de package name klopt
        val packageName = context.packageName
        val packageNames = parseAllowedPackages(decoded)
        // A license without package lines is rejected here rather than treated as allowing every
        // package.
        if (packageNames.isEmpty()) {
            throw ScannerException("No allowed package names found in license")
        }

        // Als de package name niet toegestaan is, gooi een exception
        if (!packageNames.contains(packageName)) {
            throw ScannerException("Package name is not allowed, found: $packageName")
        }

        //licensie is geldig en met toegestane package name, controlleer nu of de capabilities klopt

        val capabilities = parseCapabilities(decoded)

        if(capabilities.isEmpty()){
            throw ScannerException("No allowed capabilities found in license")
        }

        val capabilitiesString = capabilities.joinToString(", ");

        // This is a case-sensitive exact match on "Scanner". Other capabilities are allowed but
        // not enough on their own.
        if(!capabilities.contains(CAPABILITY_SCANNER)){
            throw ScannerException("Scanner usage is not allowed for this license, allowed capabilities: $capabilitiesString")
        }
    }

    /**
     * Parseert en maakt een lijst met toegestane package names
     * @param license De onversleutelde inhoud van de licence
     * @return Een lijst met package names
     */
    private fun parseAllowedPackages(license: String?): List<String> {
        val packageNames = ArrayList<String>()
        BufferedReader(StringReader(license)).readLines().forEach{ line->
            val segments = line.split(";")
            // Only "PackageName;Android;<name>" lines count, and the name must match
            // context.packageName exactly.
            if(segments.count() >= 3 && segments[0] == "PackageName" && segments[1] == "Android"){
                packageNames.add(segments[2].trim { it <= ' ' })
            }
        }
        return packageNames
    }

    /**
     * Parseert de signing keys in de licentie.
     * @param license De onversleutelde inhoud van de licence
     * @return Een lijst met toegestane signing keys types: bijvoorbeeld 'SHA1 BASE64SIGNINGKEYHASH'
     */
    private fun parseSignatureLines(license: String?): List<String> {
        val signaturesPresent = ArrayList<String>()

        BufferedReader(StringReader(license)).readLines().forEach{ line->
            val segments = line.split(";")
            if(segments.count() >= 3 && segments[0] == "Signature"){
                when(segments[1]){
                    "SHA1", "SHA256", "SHA512" -> {
                        // The hash part is not trimmed, so it must equal the Base64 string
                        // exactly. Types other than SHA1, SHA256 and SHA512 are skipped.
                        signaturesPresent.add(segments[1] + " " + segments[2]);
                    }
                }
            }
        }
        return signaturesPresent
    }


    /**
     * Haalt de expire dates uit de licentie.
     */
    private fun parseExpireDates(license: String): List<Date> {
        val expireDates = ArrayList<Date>()
        BufferedReader(StringReader(license)).readLines().forEach{ line->
            val segments = line.split(";")
            if(segments.count() >= 2 && segments[0] == "ExpireDate"){
                // There is no zone in the pattern, so the date is read in the device's default
                // time zone.
                val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                val date = format.parse(segments[1].trim { it <= ' ' })
                if(date !== null)  expireDates.add(date)
            }
        }
        return expireDates
    }
}
