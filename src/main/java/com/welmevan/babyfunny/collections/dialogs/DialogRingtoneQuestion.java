package com.welmevan.babyfunny.collections.dialogs;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.welmevan.babyfunny.collections.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Asks a small sum with three answers; answers with "UnlockItem", "isApproved" true and
 * "isCorrect" for the answer picked. Cancel sends "isApproved" false.
 */
public class DialogRingtoneQuestion extends BaseConfirmDialog {

    private static final int[] ANSWER_IDS = {R.id.dlg_answer_1, R.id.dlg_answer_2, R.id.dlg_answer_3};

    private final Random random = new Random();
    private boolean correct;

    public DialogRingtoneQuestion() {
        // This dialog has its own layout, so the shared layout's texts are not given.
        super("UnlockItem", "DialogRingtoneQuestion", 0, 0, 0, 0);
    }

    @Override
    protected void setupViews() {
        setContentView(R.layout.dialog_question);

        int first = 1 + random.nextInt(9);
        int second = 1 + random.nextInt(9);
        final int sum = first + second;
        ((TextView) findViewById(R.id.dlg_question_text)).setText(getString(R.string.dlg_question_message, first, second));

        // The right sum and two different wrong ones near it, all positive, in random order.
        List<Integer> answers = new ArrayList<>();
        answers.add(sum);
        while (answers.size() < ANSWER_IDS.length) {
            int wrong = sum + random.nextInt(7) - 3;
            if (wrong > 0 && !answers.contains(wrong)) {
                answers.add(wrong);
            }
        }
        Collections.shuffle(answers, random);

        for (int i = 0; i < ANSWER_IDS.length; i++) {
            final int value = answers.get(i);
            Button button = findViewById(ANSWER_IDS[i]);
            button.setText(String.valueOf(value));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    correct = value == sum;
                    answer(true);
                }
            });
        }

        findViewById(R.id.dlg_question_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer(false);
            }
        });
    }

    @Override
    protected void putExtras(Intent intent) {
        intent.putExtra("isCorrect", correct);
    }
}
