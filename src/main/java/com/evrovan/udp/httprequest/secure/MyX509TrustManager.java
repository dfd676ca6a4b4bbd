/*
 * Delegates X509 trust checks to the platform's default trust manager, found once at construction
 * from a TrustManagerFactory that uses the default algorithm. If no such manager is found, both
 * check methods throw CertificateException and getAcceptedIssuers returns null. It therefore
 * applies the system's normal certificate trust decisions and adds no checks of its own.
 */
package com.evrovan.udp.httprequest.secure;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

class MyX509TrustManager implements X509TrustManager {
	X509TrustManager mDefaultManager = null;

	MyX509TrustManager() {
		try {
			TrustManagerFactory trustManagerFactory =
					TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the system's default trust store.
			trustManagerFactory.init((KeyStore) null);

			TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
			// Only the first X509TrustManager is kept.
			for (TrustManager trustManager : trustManagers) {
				if (trustManager instanceof X509TrustManager) {
					this.mDefaultManager = (X509TrustManager) trustManager;
					break;
				}
			}
		} catch (NoSuchAlgorithmException | KeyStoreException e) {
		}
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		if (mDefaultManager != null) {
			return mDefaultManager.getAcceptedIssuers();
		} else {
			return null;
		}
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		if (mDefaultManager == null) {
			throw new CertificateException("No default X509TrustManager available");
		}
		// The delegate throws CertificateException if the chain is not trusted.
		mDefaultManager.checkServerTrusted(chain, authType);

	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		if (mDefaultManager == null) {
			throw new CertificateException("No default X509TrustManager available");
		}
		mDefaultManager.checkClientTrusted(chain, authType);
	}
}
