/*
 * Section subtype adding no fields; Lombok supplies equality and toString.
 */
package jp.quatenex.linemanga.android.api;

import lombok.Data;

@Data
public class AdsSection extends Section {
}
