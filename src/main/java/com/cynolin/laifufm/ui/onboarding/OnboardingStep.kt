/*
 * Lists the onboarding steps in order; each constant builds its step's Fragment and carries
 * tracking, progress and UI-type values, most of them derived from its ordinal. The numbering
 * lines up the GUI_ and VUI_ steps so that each set counts progress 4 to 6 before FIN at 7. A step
 * is parcelled by its name, so renaming a constant breaks restoring it, while reordering shifts
 * every ordinal-based value.
 */
package com.cynolin.laifufm.ui.onboarding

import android.os.Parcel
import android.os.Parcelable
import androidx.fragment.app.Fragment
import app.onboarding.BranchStepFragment
import app.onboarding.FinStepFragment
import app.onboarding.GenderStepFragment
import app.onboarding.HobbyStep
import app.onboarding.HobbyStep2
import app.onboarding.NameStep
import app.onboarding.OnboardingAgeStep
import app.onboarding.VoiceCreateStep
import app.onboarding.VoicePlanStep
import app.onboarding.VoiceWeekendStep
import com.cynolin.laifufm.api.ClickReporter
import com.github.dravedor.utils.ext.LaunchParams

enum class OnboardingStep : LaunchParams {
    NAME {
        override fun newInstance(): Fragment {
            // Reports a click with exposureId, which is 1 for NAME, every time this step's
            // Fragment is created.
            ClickReporter.instance.reportShareTypeClick(exposureId)
            return NameStep()
        }
    },
    AGE {
        override fun newInstance() = OnboardingAgeStep()
    },
    BRANCH {
        override val submitInfo: Boolean = false

        override fun newInstance() = BranchStepFragment()
    },
    GUI_GENDER {
        override fun newInstance() = GenderStepFragment()
    },
    GUI_HOBBY1 {
        override fun newInstance() = HobbyStep()
    },
    GUI_HOBBY2 {
        override fun newInstance() = HobbyStep2()
    },
    VUI_WEEKEND {
        // Overrides the ordinal-based progress of 7 so that VUI_WEEKEND, VUI_PLAN and VUI_CREATE
        // count 4, 5 and 6, like GUI_GENDER, GUI_HOBBY1 and GUI_HOBBY2.
        override val progress: Int = 4
        override val uiType: Byte = 2

        override fun newInstance() = VoiceWeekendStep()
    },
    VUI_PLAN {
        override val progress: Int = 5
        override val uiType: Byte = 2

        override fun newInstance() = VoicePlanStep()
    },
    VUI_CREATE {
        override val pageId: Int = 14
        override val progress: Int = 6
        override val uiType: Byte = 2
        // Set explicitly because uiType 2 would make the default false; BRANCH is the other
        // override, forced to false.
        override val submitInfo: Boolean = true

        override fun newInstance() = VoiceCreateStep()
    },
    FIN {
        override val pageId: Int = 10
        override val progress: Int = 7
        override val uiType: Byte = 3

        override fun newInstance() = FinStepFragment()
    };

    open val exposureId: Int
        get() = ordinal + 1

    open val pageId: Int
        get() = ordinal + 1

    open val progress: Int
        get() = ordinal + 1

    open val uiType: Byte
        get() = 1

    /**
     * True for every uiType except 2, so NAME, AGE, the GUI_ steps and FIN (uiType 3) submit,
     * while VUI_WEEKEND and VUI_PLAN do not.
     */
    open val submitInfo: Boolean
        get() = !isVui

    val isVui: Boolean
        get() = uiType.toInt() == 2

    abstract fun newInstance(): Fragment

    final override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
    }

    final override fun describeContents(): Int {
        return 0
    }

    object OnboardingStepCreator : Parcelable.Creator<OnboardingStep> {

        /**
         * Throws if the string is null or matches no constant name.
         */
        override fun createFromParcel(parcel: Parcel) = valueOf(parcel.readString()!!)

        override fun newArray(size: Int) = arrayOfNulls<OnboardingStep>(size)

    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<OnboardingStep> = OnboardingStepCreator

    }

}
