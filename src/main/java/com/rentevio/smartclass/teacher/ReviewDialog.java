/*
 * Shows a dialog for praising or criticising one or more selected students and sends the chosen
 * option to the teacher session. The builder stores the students as a parcelable array under
 * "students"; build() reads them back, puts their names in the title and shows a praise/criticism
 * tab pair over a list of options. Choosing a tab swaps the list adapter. Clicking an option sends
 * a MsgReview through App.getSession(), notifies the positive-button listeners with the request
 * code and dismisses the dialog.
 */
package com.rentevio.smartclass.teacher;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.rentevio.skyworthled.teacher.R;
import com.rentevio.smartclass.msg.MsgReview;

/**
 * 点评对话框
 */
public class ReviewDialog extends com.avast.android.dialogs.fragment.SimpleDialogFragment {
    /**
     * Adds the student array to the standard dialog arguments so it reaches the fragment through
     * its Bundle.
     */
    public static final class ReviewDialogBuilder extends com.avast.android.dialogs.fragment.SimpleDialogFragment.SimpleDialogBuilder {
        private Student[] students;

        /**
         * Private, so callers go through newBuilder, which fixes the dialog class to ReviewDialog.
         */
        private ReviewDialogBuilder(Context context, FragmentManager fragmentManager, Class<? extends ReviewDialog> dialogCls) {
            super(context, fragmentManager, dialogCls);
        }

        public ReviewDialogBuilder setStudents(Student[] students) {
            this.students = students;
            return this;
        }

        @Override
        protected Bundle prepareArguments() {
            Bundle bundle = super.prepareArguments();
            // A null students array is stored as is; build() then leaves the field null and uses
            // the plain title.
            bundle.putParcelableArray("students", students);
            return bundle;
        }

    }

    public static ReviewDialogBuilder newBuilder(Context context, FragmentManager fragmentManager) {
        return new ReviewDialogBuilder(context, fragmentManager, ReviewDialog.class);
    }

    /**
     * One selectable option: the score sent with the review, the drawable shown in the row, and
     * the tag used as both row text and sent label.
     */
    private static final class ReviewOption {
        private final int score;
        private final int icon;
        private final String tag;

        ReviewOption(int score, int icon, String tag) {
            this.score = score;
            this.icon = icon;
            this.tag = tag;
        }
    }

    private static final class ReviewOptionAdapter extends BaseAdapter {
        private final ReviewOption[] options;

        ReviewOptionAdapter(ReviewOption[] options) {
            this.options = options;
        }

        /**
         * Used by the click handler to map a list position back to its option; position must lie
         * within 0 to length-1.
         */
        public ReviewOption getOption(int position) {
            return options[position];
        }

        @Override
        public int getCount() {
            return options.length;
        }

        @Override
        public Object getItem(int position) {
            return getOption(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled: a view is inflated only when none is supplied, and its icon and
            // text are reset on every call.
            if (convertView == null) {
                convertView = View.inflate(parent.getContext(), R.layout.review_option_item, null);
            }
            ReviewOption option = getOption(position);
            ((ImageView) convertView.findViewById(R.id.icon)).setImageResource(option.icon);
            ((TextView) convertView.findViewById(R.id.text)).setText(option.tag);
            return convertView;
        }
    }

    private static final int[] positiveIcons = {
            R.mipmap.ic_review_01,
            R.mipmap.ic_review_01,
            R.mipmap.ic_review_01,
            R.mipmap.ic_review_01,
            R.mipmap.ic_review_01,
            R.mipmap.ic_review_01,
            R.mipmap.ic_review_01,
            R.mipmap.ic_review_01,
    };
    private static final int[] negativeIcons = {
            R.mipmap.ic_review_01,
            R.mipmap.ic_review_01,
            R.mipmap.ic_review_01,
            R.mipmap.ic_review_01,
            R.mipmap.ic_review_01,
            R.mipmap.ic_review_01,
            R.mipmap.ic_review_01,
            R.mipmap.ic_review_01,
    };
    /**
     * Paired by index with the icon arrays and the string array entries; e.g. the option at index
     * 5 scores 3, and its negative twin scores -3.
     */
    private static final int[] positiveValues = {1, 1, 1, 1, 2, 3, 4, 5};
    private static final int[] negativeValues = {-1, -1, -1, -1, -2, -3, -4, -5};

    /**
     * 获取正面表扬的选项
     */
    private ReviewOption[] positiveOptions(Context context) {
        // The string array needs at least as many entries as there are icons (8), or the loop
        // throws ArrayIndexOutOfBoundsException; extra entries are ignored.
        String[] items = context.getResources().getStringArray(R.array.positive_review_options);
        ReviewOption[] options = new ReviewOption[positiveIcons.length];
        for (int i = 0; i < options.length; i++) {
            options[i] = new ReviewOption(positiveValues[i], positiveIcons[i], items[i]);
        }
        return options;
    }

    /**
     * 获取负面批评的选项
     */
    private ReviewOption[] negativeOptions(Context context) {
        // Same pairing as positiveOptions, using the negative scores.
        String[] items = context.getResources().getStringArray(R.array.negative_review_options);
        ReviewOption[] options = new ReviewOption[negativeIcons.length];
        for (int i = 0; i < options.length; i++) {
            options[i] = new ReviewOption(negativeValues[i], negativeIcons[i], items[i]);
        }
        return options;
    }

    private Student[] students;
    private ListView listView;

    @Override
    protected com.avast.android.dialogs.core.BaseDialogFragment.Builder build(com.avast.android.dialogs.core.BaseDialogFragment.Builder builder) {
        com.avast.android.dialogs.core.BaseDialogFragment.Builder builder2 = super.build(builder);
        View view = builder2.getLayoutInflater().inflate(R.layout.view_review, null);
        final RadioGroup tabLayout = (RadioGroup) view.findViewById(R.id.tabLayout);
        tabLayout.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final RadioGroup radioGroup, final int checkedId) {
                // Posted so it runs after build() returns: the check below fires this listener
                // before listView is assigned, and reading it directly there would fail. A checked
                // id that is neither tab leaves the current adapter.
                radioGroup.post(new Runnable() {
                    @Override
                    public void run() {
                        ReviewOptionAdapter adapter;
                        switch (checkedId) {
                            case R.id.categoryPositive:
                                adapter = new ReviewOptionAdapter(positiveOptions(listView.getContext()));
                                break;
                            case R.id.categoryNegative:
                                adapter = new ReviewOptionAdapter(negativeOptions(listView.getContext()));
                                break;
                            default:
                                return;
                        }
                        listView.setAdapter(adapter);
                    }
                });
            }
        });
        // Selects the praise tab at start; the list is filled directly below, and the posted
        // runnable later sets a fresh praise adapter again.
        tabLayout.check(R.id.categoryPositive);
        listView = (ListView) view.findViewById(R.id.listView);
        listView.setAdapter(new ReviewOptionAdapter(positiveOptions(view.getContext())));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Adapter adapter = parent.getAdapter();
                // Guards against a missing or foreign adapter before the cast.
                if (adapter == null || !(adapter instanceof ReviewOptionAdapter)) return;
                ReviewOption option = ((ReviewOptionAdapter) adapter).getOption(position);
                // The tab checked at click time decides praise or criticism, and the list position
                // becomes the sent option index.
                submitReview(tabLayout.getCheckedRadioButtonId(), position, option);
                // Listeners get the request code even when submitReview sent nothing.
                for (com.avast.android.dialogs.iface.IPositiveButtonDialogListener listener : getPositiveButtonDialogListeners()) {
                    listener.onPositiveButtonClicked(mRequestCode);
                }
                dismiss();
            }
        });
        builder2.setView(view);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Each element is cast to Student, so the array must hold only Student parcels.
            Parcelable[] array = bundle.getParcelableArray("students");
            if (array != null) {
                students = new Student[array.length];
                for (int i = 0; i < array.length; i++) {
                    students[i] = (Student) array[i];
                }
            }
        }
        String s1 = getString(R.string.review_title_s1);
        String s2 = getString(R.string.review_title_s2);
        if (students != null && students.length > 0) {
            StringBuilder names = new StringBuilder();
            for (int i = 0; i < students.length; i++) {
                names.append(students[i].getName());
                if (i < students.length - 1) {
                    // Names are joined with "、" and no separator follows the last, e.g. three
                    // names give A、B、C.
                    names.append("、");
                }
            }
            String text = s1 + names.toString() + s2;
            Spannable spannable = new SpannableString(text);
            // Colors only the names red: with s1 of 2 chars, names "A、B" (3 chars) and s2 of 3
            // chars, the text has 8 chars and the span covers 2 to 5.
            spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#ff0000")), s1.length(), text.length() - s2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder2.setTitle(spannable);
        } else {
            // With no students the title is just the two fixed parts joined.
            builder2.setTitle(s1 + s2);
        }
        return builder2;
    }

    /**
     * Sends nothing when there is no session or no students; an empty student array still sends a
     * review with no ids.
     */
    private void submitReview(int category, int index, ReviewOption option) {
        TeacherSession teacherSession = App.getSession();
        if (teacherSession != null && students != null) {
            String[] studentIds = new String[students.length];
            for (int i = 0; i < students.length; i++) {
                studentIds[i] = students[i].getKey();
            }
            // Any checked id other than the praise tab counts as criticism.
            MsgReview review = new MsgReview();
            // 0 for praise, 1 for criticism
            review.category = category != R.id.categoryPositive ? MsgReview.CATEGORY_CRITICISM : MsgReview.CATEGORY_PRAISE;
            review.optionIndex = index;
            review.optionScore = option.score;
            review.optionTag = option.tag;
            review.studentIds = studentIds;
            teacherSession.send(null, review);
        }
    }
}
