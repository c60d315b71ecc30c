/*
 * A Section whose JSON "components" array maps to a list of PeriodicTopResponse.Updates, with
 * Lombok supplying accessors, toString and equality.
 */
package jp.quatenex.linemanga.android.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@EqualsAndHashCode
public class TodayUpdateSection extends Section {
    @SerializedName("components")
    List<PeriodicTopResponse.Updates> components;
}
