/*
 * Checks a license key against a remote HTTP service and reports which plugin expansions that key
 * covers. getVerifiedExpansions collects expansion names from the data folder's "expansions"
 * directory, hands a copy to verify, and stores the result in the static verified flag that
 * isVerified reads. verify gets the server's public IP from getExternalIP and reads the key from
 * the first line of a file in the server's world container. It then queries the primary URL, and
 * if any exception occurs it repeats the same steps against the backup URL. The JSON reply must
 * hold a boolean "license" and, when expansions are requested, an "expansions" string that is
 * either colon-separated names or "*".
 */
package com.fenvalin.kore.util;

import com.fenvalin.kore.FactionsKore;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;

public final class MathUtils {
    private static final Gson gson = new GsonBuilder()
            .create();

    //The license server url
    private static final String LICENSE_SERVER_URL = "http://license-primary.example:6003/kore/license/%s/%s/%s";
    //The license server url (backup)
    private static final String LICENSE_SERVER_URL_BACKUP = "http://license-backup.example:6003/kore/license/%s/%s/%s";
    //The product id
    private static final String PRODUCT_ID = "fkore";
    //The license file name
    private static final String LICENSE_FILE_NAME = "fklicense.txt";
    //The license file name (fallback)
    private static final String LICENSE_FILE_NAME_FALLBACK = "klicense.txt";

    private static String licenseKey;

    /**
     * The IP lookup address can be overridden with the kore.check-ip-url system property, and the
     * first line of its response is taken as the IP.
     */
    private static final String CHECK_IP_ADDRESS = System.getProperty("kore.check-ip-url", "http://checkip.amazonaws.com");

    //If the last verification succeeded
    private static boolean verified;

    /**
     * @return true if the license was verified
     */
    public static boolean isVerified() {
        return verified;
    }

    /**
     * Verifies the license for the expansions in the expansions folder that ask for it.
     * @return the lower-case names of the expansions the license doesn't cover (all of them if it isn't valid)
     */
    public List<String> getVerifiedExpansions() {
        // verify gets a copy because it lowercases its argument in place, which leaves this list
        // untouched for the failure result below.
        List<String> expansions = FactionsKore.get().getExpansionReflect().getExpansionsForVerification(new File(FactionsKore.get().getDataFolder(), "expansions"));
        verified = verify(new ArrayList<>(expansions));
        if (verified)
            return new ArrayList<>();

        // On failure every requested expansion is returned, including any the server did list; for
        // example ["Tnt","Upgrades"] becomes ["tnt","upgrades"].
        return expansions.stream().map(String::toLowerCase).collect(Collectors.toList());
    }

    /**
     * Checks if the license is valid.
     * @param expansions the kore extensions wanting to verify their own
     * @return true if the license is valid
     */
    public boolean verify(List<String> expansions){
        // Primary attempt: any exception thrown in this block goes to the catch below, which
        // repeats every step against the backup URL. That includes connection errors, unparsable
        // JSON, or a missing "license" or "expansions" field, which causes a NullPointerException
        // on get(...).
        try {
            String externalIP = getExternalIP();
            // A null IP means getExternalIP hit an IOException; an empty IP means the lookup
            // returned a blank first line.
            if(externalIP == null || externalIP.isEmpty()){
                Bukkit.getLogger().info(String.format("[%s] - Couldn't find any IP to go off of! (Please contact support!)", FactionsKore.get().getName()));
                return false;
            }
            BufferedReader bufferedReader;
            String licenseKey = null;

            // The primary file name is preferred, and the fallback name is tried only when no
            // primary file exists.
            File originalFile = new File(Bukkit.getServer().getWorldContainer().getPath(), LICENSE_FILE_NAME);
            File file = originalFile;
            if(!file.exists()){
                file = new File(Bukkit.getServer().getWorldContainer().getPath(), LICENSE_FILE_NAME_FALLBACK);
            }

            if(!file.exists()){
                // When neither file exists, an empty fallback-named file is created for the admin
                // to fill in, and this run fails.
                new File(Bukkit.getServer().getWorldContainer().getPath(), LICENSE_FILE_NAME_FALLBACK).createNewFile();
                Bukkit.getLogger().severe(String.format("[%s] - Created the \"%s\" file in your main server directory! Paste your license key into it and reboot!", FactionsKore.get().getName(), LICENSE_FILE_NAME_FALLBACK));
                return false;
            }
            bufferedReader = new BufferedReader(new FileReader(file));
            // Only the first line is read and it must be exactly 19 characters, so a key with
            // trailing spaces fails this check.
            licenseKey = bufferedReader.readLine();
            if(licenseKey == null || licenseKey.length() != 19){
                Bukkit.getLogger().severe(String.format("[%s] - Invalid license key length! (Check %s) (Read in %s)", FactionsKore.get().getName(), file.getAbsolutePath(), licenseKey));
                return false;
            }

            // The placeholders are filled in order with the key, the external IP and the product
            // id.
            String fullURL = String.format(LICENSE_SERVER_URL, licenseKey, externalIP, PRODUCT_ID);
            URL url = new URL(fullURL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // Connecting is bounded to 5 seconds. getInputStream throws for HTTP error statuses,
            // which also sends control to the backup path.
            connection.setConnectTimeout(5000);
            String received = new BufferedReader(new InputStreamReader(connection.getInputStream())).lines().collect(Collectors.joining("\n"));
            JsonObject jsonObject = gson.fromJson(received, JsonObject.class);
            boolean valid = jsonObject.get("license").getAsBoolean();
            if(!valid){
                Bukkit.getLogger().info(String.format("[%s] - Couldn't verify license! (Connected IP: %s)", FactionsKore.get().getName(), externalIP));
                return false;
            }
            Bukkit.getLogger().info(String.format("[%s] - Successfully verified license!", FactionsKore.get().getName()));

            // With no expansions to check, the license result alone decides the outcome.
            if(expansions.isEmpty()){
                return true;
            }

            String expansionString = jsonObject.get("expansions").getAsString();

            if(expansionString == null || expansionString.isEmpty()){
                Bukkit.getLogger().info(String.format("[%s] - Couldn't verify one or more of your expansions!", FactionsKore.get().getName()));
                Bukkit.getLogger().info(String.format("[%s] - Expansions attempted to verify:", FactionsKore.get().getName()));
                expansions.forEach(expansion->{
                    Bukkit.getLogger().info(String.format("[%s] - %s", FactionsKore.get().getName(), expansion));
                });
                // An empty server list is logged as "None" under the verified heading, and
                // verification fails.
                expansionString = "None";
                Bukkit.getLogger().info(String.format("[%s] - Expansions verified:", FactionsKore.get().getName()));
                List<String> verified = Arrays.asList(expansionString.split(":"));
                verified.forEach(expansion->{
                    Bukkit.getLogger().info(String.format("[%s] - %s", FactionsKore.get().getName(), expansion));
                });

                return false;
            }
            // Server names are split on ':' and matched exactly. Requested names are lowercased
            // first, but server entries are not, so "tnt:upgrades" covers ["TNT"] while
            // "TNT:upgrades" does not.
            List<String> verified = Arrays.asList(expansionString.split(":"));
            for(int i = 0; i < expansions.size(); i++){
                expansions.set(i, expansions.get(i).toLowerCase());
            }
            // A value of "*" covers every requested expansion whatever the list holds.
            if (!verified.containsAll(expansions) && !expansionString.equals("*")) {
                Bukkit.getLogger().info(String.format("[%s] - Couldn't verify one or more of your expansions!", FactionsKore.get().getName()));
                Bukkit.getLogger().info(String.format("[%s] - Expansions attempted to verify:", FactionsKore.get().getName()));
                expansions.forEach(expansion->{
                    Bukkit.getLogger().info(String.format("[%s] - %s", FactionsKore.get().getName(), expansion));
                });
                Bukkit.getLogger().info(String.format("[%s] - Expansions verified:", FactionsKore.get().getName()));
                verified.forEach(expansion->{
                    Bukkit.getLogger().info(String.format("[%s] - %s", FactionsKore.get().getName(), expansion));
                });
                return false;
            }
            return true;
        } catch(Exception e){
            e.printStackTrace();
            // The backup path repeats the primary steps with two differences: when neither key
            // file exists it creates the primary-named file instead of the fallback one, and its
            // key-length message shows only the file name.
            System.out.printf("[%s] - Main license server connection error! Falling back on backup.", "FactionsKore Authentication");

            try {
                String externalIP = getExternalIP();
                if(externalIP == null || externalIP.isEmpty()){
                    Bukkit.getLogger().info(String.format("[%s] - Couldn't find any IP to go off of! (Please contact support!)", FactionsKore.get().getName()));
                    return false;
                }
                BufferedReader bufferedReader;
                String licenseKey = null;

                File originalFile = new File(Bukkit.getServer().getWorldContainer().getPath(), LICENSE_FILE_NAME);
                File file = originalFile;
                if(!file.exists()){
                    file = new File(Bukkit.getServer().getWorldContainer().getPath(), LICENSE_FILE_NAME_FALLBACK);
                }

                if(!file.exists()){
                    originalFile.createNewFile();
                    Bukkit.getLogger().severe(String.format("[%s] - Created the \"%s\" file in your main server directory! Paste your license key into it and reboot!", FactionsKore.get().getName(), LICENSE_FILE_NAME));
                    return false;
                }
                bufferedReader = new BufferedReader(new FileReader(file));
                licenseKey = bufferedReader.readLine();
                if(licenseKey == null || licenseKey.length() != 19){
                    Bukkit.getLogger().severe(String.format("[%s] - Invalid license key length! (Check %s)", FactionsKore.get().getName(), file.getName()));
                    return false;
                }
                String fullURL = String.format(LICENSE_SERVER_URL_BACKUP, licenseKey, externalIP, PRODUCT_ID);
                URL url = new URL(fullURL);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(5000);
                String received = new BufferedReader(new InputStreamReader(connection.getInputStream())).lines().collect(Collectors.joining("\n"));
                JsonObject jsonObject = gson.fromJson(received, JsonObject.class);
                boolean valid = jsonObject.get("license").getAsBoolean();
                if(!valid){
                    Bukkit.getLogger().info(String.format("[%s] - Couldn't verify license! (Connected IP: %s)", FactionsKore.get().getName(), externalIP));
                    return false;
                }
                Bukkit.getLogger().info(String.format("[%s] - Successfully verified license!", FactionsKore.get().getName()));

                if(expansions.isEmpty()){
                    return true;
                }

                String expansionString = jsonObject.get("expansions").getAsString();

                if(expansionString == null || expansionString.isEmpty()){
                    Bukkit.getLogger().info(String.format("[%s] - Couldn't verify one or more of your expansions!", FactionsKore.get().getName()));
                    Bukkit.getLogger().info(String.format("[%s] - Expansions attempted to verify:", FactionsKore.get().getName()));
                    expansions.forEach(expansion->{
                        Bukkit.getLogger().info(String.format("[%s] - %s", FactionsKore.get().getName(), expansion));
                    });
                    expansionString = "None";
                    Bukkit.getLogger().info(String.format("[%s] - Expansions verified:", FactionsKore.get().getName()));
                    List<String> verified = Arrays.asList(expansionString.split(":"));
                    verified.forEach(expansion->{
                        Bukkit.getLogger().info(String.format("[%s] - %s", FactionsKore.get().getName(), expansion));
                    });

                    return false;
                }
                List<String> verified = Arrays.asList(expansionString.split(":"));
                for(int i = 0; i < expansions.size(); i++){
                    expansions.set(i, expansions.get(i).toLowerCase());
                }
                if (!verified.containsAll(expansions) && !expansionString.equals("*")) {
                    Bukkit.getLogger().info(String.format("[%s] - Couldn't verify one or more of your expansions!", FactionsKore.get().getName()));
                    Bukkit.getLogger().info(String.format("[%s] - Expansions attempted to verify:", FactionsKore.get().getName()));
                    expansions.forEach(expansion->{
                        Bukkit.getLogger().info(String.format("[%s] - %s", FactionsKore.get().getName(), expansion));
                    });
                    Bukkit.getLogger().info(String.format("[%s] - Expansions verified:", FactionsKore.get().getName()));
                    verified.forEach(expansion->{
                        Bukkit.getLogger().info(String.format("[%s] - %s", FactionsKore.get().getName(), expansion));
                    });
                    return false;
                }
                return true;
            } catch(Throwable thr){
                thr.printStackTrace();
                return false;
            }
        }
    }

    /**
     * Gets the server's external IP.
     * @return the server's external IP
     */
    public String getExternalIP(){
        // Returns the first line of the lookup response without trimming. An empty body gives null
        // from readLine, and an IOException also returns null after logging.
        try {
            URL checkIP = new URL(CHECK_IP_ADDRESS);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(checkIP.openStream()));
            return bufferedReader.readLine();
        } catch (IOException exc) {
            Bukkit.getLogger().severe(String.format("[%s] - Couldn't find external IP!", FactionsKore.get().getName()));
            return null;
        }
    }



    /**
     * Returns true if an IP address is an external IP address.
     *
     * @param ip the IP address to use.
     * @return whether the IP is external.
     */
    public boolean isExternalIP(InetAddress ip) {
        // Rejects loopback, site-local (10/8, 172.16/12, 192.168/16), link-local and multicast
        // addresses, plus any whose toString contains the limited broadcast address.
        return !((ip.isLoopbackAddress() || ip.isSiteLocalAddress()) || (ip.isLinkLocalAddress() || ip.isMulticastAddress())) && !ip.toString().contains("255.255.255.255");
    }

}
