/* The reader: a book's catalog and chapters over the AndroidReader bridge, or a local text file. */
'use strict';

const main = document.getElementById('main');
const title = document.getElementById('title');
const error = document.getElementById('error');
const picker = document.getElementById('file');
const state = {view: 'list', book: null, file: null, chapters: [], index: -1, key: null, font: 18};

function bridge(op, args = {}) {
  const reply = JSON.parse(window.AndroidReader.request(JSON.stringify({op, args})));
  if ('error' in reply) throw new Error(reply.error);
  return reply.value;
}

function attempt(job) {
  try {
    error.hidden = true;
    return job();
  } catch (problem) {
    error.textContent = problem.message;
    error.hidden = false;
  }
}

function element(tag, text, tap) {
  const node = document.createElement(tag);
  node.textContent = text;
  if (tap) node.addEventListener('click', () => attempt(tap));
  return node;
}

function setFont(size) {
  state.font = Math.max(12, Math.min(32, size));
  document.documentElement.style.setProperty('--font', state.font + 'px');
}

function showList(books) {
  state.view = 'list';
  state.book = null;
  state.file = null;
  title.textContent = '书房';
  main.replaceChildren(element('button', '打开本机文本', () => picker.click()));
  const list = element('ul', '');
  for (const book of books) list.append(element('li', book.title || '未命名作品', () => openBook(book)));
  main.append(list);
}

function openBook(book) {
  const chapters = bridge('catalog', {book: book.id});
  state.book = book;
  state.file = null;
  state.key = 'book:' + book.id;
  state.chapters = chapters.map(item => ({id: item.id, title: (item.kind === 'draft' ? '（草稿）' : '') + item.title}));
  showCatalog();
  const saved = bridge('get', {key: state.key});
  const index = saved ? state.chapters.findIndex(item => item.id === saved.chapter) : -1;
  if (index >= 0) showChapter(index, saved.scroll);
}

function openFile(name, text) {
  state.book = null;
  state.file = name;
  state.chapters = splitChapters(text, name).map((item, i) => ({id: String(i), title: item.title, body: item.body}));
  showCatalog();
  const saved = bridge('get', {key: state.key});
  if (saved && state.chapters[saved.chapter]) showChapter(Number(saved.chapter), saved.scroll);
}

function showCatalog() {
  state.view = 'catalog';
  state.index = -1;
  title.textContent = state.book ? state.book.title : state.file;
  const list = element('ul', '');
  if (!state.chapters.length) main.replaceChildren(element('p', '这部作品还没有章节。'));
  else main.replaceChildren(list);
  state.chapters.forEach((item, i) => list.append(element('li', item.title, () => showChapter(i, 0))));
  window.scrollTo(0, 0);
}

function showChapter(index, scroll) {
  const item = state.chapters[index];
  const body = item.body !== undefined ? item.body : bridge('body', {book: state.book.id, id: item.id});
  state.view = 'chapter';
  state.index = index;
  title.textContent = item.title;
  const article = element('article', '');
  for (const line of body.split('\n')) if (line.trim()) article.append(element('p', line.trim()));
  main.replaceChildren(article);
  window.scrollTo(0, (scroll || 0) * document.documentElement.scrollHeight);
  flushReadingPosition();
}

window.flushReadingPosition = () => {
  if (state.view !== 'chapter') return;
  const scroll = window.scrollY / Math.max(1, document.documentElement.scrollHeight);
  attempt(() => bridge('put', {key: state.key, value: {chapter: state.chapters[state.index].id, scroll}}));
};

window.localReaderBack = () => attempt(() => {
  if (state.view === 'chapter') {
    flushReadingPosition();
    showCatalog();
  } else if (state.view === 'catalog') showList(bridge('init').books);
  else bridge('close');
});

picker.addEventListener('change', () => {
  const file = picker.files[0];
  if (!file) return;
  file.arrayBuffer().then(buffer => attempt(() => {
    state.key = fileKey(file);
    openFile(file.name, decodeText(buffer));
  }));
});

document.getElementById('back').addEventListener('click', () => window.localReaderBack());
document.getElementById('smaller').addEventListener('click', () => attempt(() => {
  setFont(state.font - 2);
  bridge('put', {key: 'font', value: state.font});
}));
document.getElementById('larger').addEventListener('click', () => attempt(() => {
  setFont(state.font + 2);
  bridge('put', {key: 'font', value: state.font});
}));

attempt(() => {
  const init = bridge('init');
  setFont(bridge('get', {key: 'font'}) || 18);
  const book = init.books.find(item => item.id === init.book);
  if (book) openBook(book);
  else showList(init.books);
});
