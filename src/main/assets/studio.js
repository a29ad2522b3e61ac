/* The studio: new books, writing style, chapter guidance, 创作指令, brainstorm and a scratch draft. */
'use strict';

const $ = id => document.getElementById(id);

function bridge(op, args = {}) {
  const reply = JSON.parse(window.AndroidReader.request(JSON.stringify({op, args})));
  if ('error' in reply) throw new Error(reply.error);
  return reply.value;
}

function say(text, bad) {
  $('message').textContent = text;
  $('message').className = bad ? 'bad' : '';
  $('message').hidden = false;
}

function attempt(job) {
  try {
    return job();
  } catch (problem) {
    say(problem.message, true);
  }
}

function tap(id, job) {
  $(id).addEventListener('click', () => attempt(job));
}

const init = bridge('init');
const book = init.book;
let favourites = init.favourites;
let filled = {};

function voice(style) {
  if (!style || typeof style !== 'object') return style || '';
  return style.voice !== undefined ? style.voice : Object.keys(style).length ? JSON.stringify(style) : '';
}

if (book) {
  $('title').textContent = book.title;
  $('reference-book').hidden = true;
  if (init.chapter) $('guidance').hidden = false;
  else $('style').hidden = false;
  $('style-text').value = voice(book.writing_style);
} else {
  $('create').hidden = false;
  for (const item of init.books) $('reference-book').append(new Option(item.title, item.id));
  if (!init.books.length) $('prompts').hidden = true;
}
$('scratch-text').value = init.scratch.text || '';

tap('create-book', () => {
  const id = bridge('create', {title: $('new-title').value, idea: $('new-idea').value,
    notes: $('new-notes').value, mode: 'codebuddy', target: Number($('new-target').value) || 0,
    average: Number($('new-average').value) || 0, writing_style: {voice: $('new-style').value}});
  $('scratch-text').value = '';
  flushStudioDraft();
  bridge('close', {id});
});

tap('save-style', () => {
  bridge('style', {writing_style: Object.assign({}, book.writing_style, {voice: $('style-text').value}),
    base_revision: book.revision || 0});
  say('文风已保存，等待同步。');
});

tap('load-guidance', () => {
  const guidance = bridge('guidance', {number: Number($('guidance-number').value) || 0});
  $('guidance-text').value = guidance.text;
  $('guidance-expected').textContent = guidance.expected ? '电脑上的要求：' + guidance.expected : '电脑上还没有这章的要求。';
  $('guidance-expected').dataset.expected = guidance.expected;
  say(guidance.pending ? '上一次要求仍在等待电脑处理。' : '已读取本章要求。');
});

tap('save-guidance', () => {
  bridge('saveGuidance', {number: Number($('guidance-number').value) || 0, text: $('guidance-text').value,
    expected: $('guidance-expected').dataset.expected || ''});
  say('本章要求已排队，同步后交给电脑。');
});

function fill(entry) {
  return entry.text.replace(/\{(书名|原始构想|作者笔记|主文风|规划文风|故事方向)\}/g,
    (all, key) => voice(filled[key]) || '（未填写）');
}

function showCatalog() {
  $('catalog').replaceChildren();
  for (const entry of window.STUDIO_CATALOG) {
    const row = document.createElement('li');
    const name = document.createElement('strong');
    name.textContent = (favourites.includes(entry.id) ? '★ ' : '') + entry.title;
    row.append(name, document.createElement('br'));
    const button = (text, job) => {
      const node = document.createElement('button');
      node.type = 'button';
      node.textContent = text;
      node.addEventListener('click', () => attempt(job));
      row.append(node);
    };
    button('引用', () => {
      filled = bridge('reference', {id: book ? book.id : $('reference-book').value});
      $('reference').textContent = fill(entry);
    });
    button('复制', () => {
      bridge('copy', {text: fill(entry)});
      say('已复制“' + entry.title + '”。');
    });
    if (entry.source) button('出处', () => bridge('source', {url: entry.source}));
    button(favourites.includes(entry.id) ? '取消收藏' : '收藏', () => {
      const next = favourites.includes(entry.id) ? favourites.filter(id => id !== entry.id) : favourites.concat(entry.id);
      bridge('favourites', {ids: next});
      favourites = next;
      showCatalog();
    });
    $('catalog').append(row);
  }
}
showCatalog();

const calls = new Map();
let nextCall = 1;

function model(op, payload) {
  return new Promise((resolve, reject) => {
    const id = nextCall++;
    calls.set(id, {resolve, reject});
    window.AndroidReader.model(id, op, JSON.stringify(payload));
  });
}

window.studioModelReply = (id, text) => {
  const call = calls.get(id);
  if (!call) return;
  calls.delete(id);
  const reply = JSON.parse(text);
  if ('error' in reply) call.reject(new Error(reply.error));
  else call.resolve(reply.value);
};

$('ask').addEventListener('click', async () => {
  const command = Array.from(crypto.getRandomValues(new Uint8Array(16)), b => b.toString(16).padStart(2, '0')).join('');
  $('reply').textContent = '已交给电脑，等待回复…';
  try {
    await model('modelSubmit', {id: command, prompt: $('brainstorm-text').value, book: book ? book.id : null});
    for (;;) {
      const status = await model('modelStatus', {id: command});
      if (status.status === 'done') {
        $('reply').textContent = status.text;
        return;
      }
      if (status.status === 'failed') throw new Error(status.error || '电脑未能完成。');
      await new Promise(resolve => setTimeout(resolve, 1000));
    }
  } catch (problem) {
    $('reply').textContent = problem.message;
  }
});

window.flushStudioDraft = () => attempt(() => bridge('scratch', {value: {text: $('scratch-text').value}}));
window.localReaderBack = () => attempt(() => {
  flushStudioDraft();
  bridge('close', {});
});
tap('back', () => window.localReaderBack());
